// Stand-in for the recyclerviewfastscroll library (not served by any registry): what an adapter
// implements to name the section at a position.
package com.futuremind.recyclerviewfastscroll;

public interface SectionTitleProvider {
    String getSectionTitle(int position);
}
