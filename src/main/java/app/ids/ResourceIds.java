/*
 * Holds int constants meant as zero-based positions and int arrays of id values, with no methods:
 * callers read the fields directly, and nothing here ties a given constant to a given array. The
 * constants are compile-time values. The arrays are created and filled once, in textual order,
 * when the class is first initialized, and every reader then shares those same instances. An index
 * constant only stays right while the array it is read against keeps the same order and length, so
 * entries and constants have to be edited together.
 */
package app.ids;

/**
 * Attribute id arrays and the index constants that point into them.
 */

public final class ResourceIds {
    /**
     * Each of these is a constant variable, so its value is fixed into every class that uses it
     * when that class is compiled; a changed number here reaches those users only after they are
     * rebuilt. The fields are sorted by name, not by value, so neighbouring lines say nothing
     * about neighbouring positions: ID_A is 4 while ID_A0 is 15.
     */
    public static final int ID_A = 4;
    public static final int ID_A0 = 15;
    public static final int ID_A2 = 10;
    /**
     * Read as a zero-based index, 21 picks the twenty-second entry, so the array it is used with
     * must hold at least 22 values; otherwise the access throws ArrayIndexOutOfBoundsException
     * rather than returning anything.
     */
    public static final int ID_A4 = 21;
    public static final int ID_A6 = 2;
    /**
     * 54 is among the highest positions here, and this suffix climbs to 66 at ID_K7, so an array
     * read with it needs at least 55 entries. IDS_a, with 29, is too short for it, while IDS_u,
     * with 125, is long enough.
     */
    public static final int ID_A7 = 54;
    public static final int ID_B = 5;
    public static final int ID_B0 = 16;
    public static final int ID_B2 = 11;
    /**
     * ID_B3 and ID_E3 are both 0, and other pairs also share a value, such as ID_A and ID_Q at 4.
     * Java rejects duplicate case labels, so two equal constants cannot both label cases in one
     * switch, and no test on the value alone can tell them apart.
     */
    public static final int ID_B3 = 0;
    public static final int ID_B4 = 22;
    public static final int ID_B6 = 3;
    public static final int ID_B7 = 55;
    public static final int ID_C = 6;
    public static final int ID_C0 = 17;
    public static final int ID_C2 = 12;
    public static final int ID_C3 = 1;
    public static final int ID_C4 = 23;
    public static final int ID_C6 = 4;
    public static final int ID_C7 = 56;
    public static final int ID_D = 7;
    public static final int ID_D0 = 18;
    public static final int ID_D2 = 13;
    public static final int ID_D4 = 24;
    public static final int ID_D6 = 5;
    /**
     * The values are not contiguous: ID_C7 is 56 and ID_D7 is 59, so no constant here names 57 or
     * 58. Deriving one constant from another by adding an offset can therefore land on an unnamed
     * position.
     */
    public static final int ID_D7 = 59;
    public static final int ID_E = 8;
    public static final int ID_E0 = 19;
    public static final int ID_E2 = 14;
    public static final int ID_E3 = 0;
    public static final int ID_E4 = 25;
    public static final int ID_E6 = 6;
    public static final int ID_E7 = 60;
    public static final int ID_F = 9;
    public static final int ID_F0 = 20;
    /**
     * Zero selects the first entry. It is valid for every array here except IDS_d, which is empty
     * and is the one array where even index 0 throws.
     */
    public static final int ID_F1 = 0;
    public static final int ID_F2 = 15;
    public static final int ID_F3 = 1;
    public static final int ID_F4 = 26;
    public static final int ID_F6 = 7;
    public static final int ID_F7 = 61;
    public static final int ID_G = 10;
    public static final int ID_G0 = 21;
    public static final int ID_G1 = 1;
    public static final int ID_G2 = 16;
    public static final int ID_G3 = 2;
    public static final int ID_G4 = 27;
    public static final int ID_G6 = 8;
    public static final int ID_G7 = 62;
    public static final int ID_H = 11;
    public static final int ID_H0 = 22;
    /**
     * ID_H2 jumps to 19 from the 16 of ID_G2, another gap in a run; ID_H4 likewise goes from 27 to
     * 30.
     */
    public static final int ID_H2 = 19;
    public static final int ID_H4 = 30;
    public static final int ID_H5 = 0;
    public static final int ID_H6 = 9;
    public static final int ID_H7 = 63;
    public static final int ID_I0 = 23;
    public static final int ID_I2 = 20;
    public static final int ID_I3 = 0;
    public static final int ID_I4 = 31;
    public static final int ID_I5 = 1;
    public static final int ID_I6 = 10;
    public static final int ID_I7 = 64;
    public static final int ID_J0 = 24;
    public static final int ID_J1 = 0;
    public static final int ID_J3 = 1;
    public static final int ID_J4 = 32;
    public static final int ID_J5 = 2;
    public static final int ID_J6 = 11;
    public static final int ID_J7 = 65;
    public static final int ID_K0 = 25;
    public static final int ID_K2 = 0;
    public static final int ID_K3 = 2;
    public static final int ID_K4 = 33;
    public static final int ID_K5 = 3;
    public static final int ID_K6 = 12;
    public static final int ID_K7 = 66;
    public static final int ID_L0 = 26;
    public static final int ID_L1 = 0;
    public static final int ID_L2 = 1;
    public static final int ID_L4 = 34;
    public static final int ID_L5 = 4;
    public static final int ID_L6 = 13;
    /**
     * ID_M through ID_Z count from 0 to 13, one per letter, while ID_A through ID_H run from 4 to
     * 11, so the two runs overlap: ID_C and ID_S both hold 6, and ID_D and ID_T both hold 7.
     */
    public static final int ID_M = 0;
    public static final int ID_M0 = 27;
    public static final int ID_M1 = 1;
    public static final int ID_M2 = 2;
    public static final int ID_M5 = 5;
    public static final int ID_M6 = 14;
    /**
     * ID_M7 is 0, with ID_N7 and ID_O7 following at 1 and 2, while ID_A7 to ID_K7 sit at 54 and
     * above; sharing a suffix does not place constants in one unbroken sequence.
     */
    public static final int ID_M7 = 0;
    public static final int ID_N = 1;
    public static final int ID_N0 = 28;
    public static final int ID_N3 = 0;
    public static final int ID_N5 = 6;
    public static final int ID_N6 = 15;
    public static final int ID_N7 = 1;
    public static final int ID_O = 2;
    public static final int ID_O0 = 29;
    public static final int ID_O2 = 1;
    public static final int ID_O3 = 1;
    public static final int ID_O5 = 7;
    public static final int ID_O6 = 16;
    public static final int ID_O7 = 2;
    public static final int ID_P = 3;
    public static final int ID_P0 = 30;
    public static final int ID_P2 = 2;
    public static final int ID_P3 = 2;
    public static final int ID_P5 = 8;
    public static final int ID_P6 = 17;
    public static final int ID_Q = 4;
    public static final int ID_Q0 = 31;
    public static final int ID_Q1 = 0;
    public static final int ID_Q2 = 3;
    public static final int ID_Q3 = 3;
    public static final int ID_Q5 = 9;
    public static final int ID_Q6 = 18;
    public static final int ID_R = 5;
    public static final int ID_R0 = 32;
    public static final int ID_R1 = 1;
    public static final int ID_R2 = 4;
    public static final int ID_R3 = 4;
    public static final int ID_R5 = 10;
    public static final int ID_R6 = 19;
    public static final int ID_S = 6;
    public static final int ID_S0 = 33;
    public static final int ID_S1 = 2;
    public static final int ID_S2 = 6;
    public static final int ID_S4 = 0;
    public static final int ID_S5 = 11;
    public static final int ID_S6 = 20;
    public static final int ID_T = 7;
    public static final int ID_T0 = 34;
    public static final int ID_T2 = 7;
    public static final int ID_T5 = 12;
    public static final int ID_T6 = 21;
    public static final int ID_U = 8;
    public static final int ID_U0 = 35;
    public static final int ID_U2 = 8;
    public static final int ID_U5 = 13;
    public static final int ID_U6 = 22;
    public static final int ID_V = 9;
    public static final int ID_V0 = 36;
    public static final int ID_V2 = 9;
    public static final int ID_V5 = 14;
    public static final int ID_V6 = 23;
    public static final int ID_W = 10;
    public static final int ID_W0 = 37;
    public static final int ID_W5 = 15;
    public static final int ID_W6 = 24;
    public static final int ID_X = 11;
    /**
     * ID_W0 is 37 and ID_X0 is 39, so 38 is skipped in this run too.
     */
    public static final int ID_X0 = 39;
    public static final int ID_X2 = 0;
    public static final int ID_X4 = 0;
    public static final int ID_X5 = 16;
    public static final int ID_X6 = 25;
    public static final int ID_Y = 12;
    public static final int ID_Y0 = 40;
    public static final int ID_Y2 = 1;
    public static final int ID_Y5 = 17;
    public static final int ID_Y6 = 26;
    public static final int ID_Z = 13;
    public static final int ID_Z0 = 41;
    public static final int ID_Z2 = 2;
    public static final int ID_Z4 = 0;
    public static final int ID_Z5 = 18;
    public static final int ID_Z6 = 27;
    /**
     * Java treats names that differ only in letter case as separate constants: ID_a0 here is 14
     * and ID_A0 is 15. A slip in case still compiles and silently reads the neighbouring position.
     */
    public static final int ID_a0 = 14;
    public static final int ID_a3 = 3;
    public static final int ID_a6 = 19;
    public static final int ID_a7 = 28;
    public static final int ID_b0 = 15;
    public static final int ID_b1 = 0;
    public static final int ID_b3 = 4;
    public static final int ID_b6 = 20;
    public static final int ID_b7 = 29;
    public static final int ID_c0 = 16;
    public static final int ID_c1 = 1;
    public static final int ID_c3 = 5;
    public static final int ID_c5 = 0;
    public static final int ID_c6 = 21;
    public static final int ID_c7 = 30;
    public static final int ID_d0 = 17;
    public static final int ID_d1 = 2;
    public static final int ID_d3 = 6;
    public static final int ID_d5 = 1;
    public static final int ID_d6 = 22;
    public static final int ID_d7 = 31;
    public static final int ID_e0 = 18;
    public static final int ID_e1 = 3;
    public static final int ID_e3 = 7;
    public static final int ID_e5 = 2;
    public static final int ID_e6 = 23;
    public static final int ID_e7 = 32;
    public static final int ID_f0 = 19;
    public static final int ID_f1 = 4;
    public static final int ID_f3 = 8;
    public static final int ID_f4 = 0;
    public static final int ID_f5 = 3;
    public static final int ID_f6 = 24;
    public static final int ID_f7 = 33;
    public static final int ID_g0 = 20;
    public static final int ID_g1 = 5;
    public static final int ID_g3 = 9;
    public static final int ID_g4 = 1;
    public static final int ID_g5 = 4;
    public static final int ID_g6 = 25;
    public static final int ID_g7 = 34;
    public static final int ID_h1 = 6;
    public static final int ID_h4 = 2;
    public static final int ID_h5 = 5;
    public static final int ID_h7 = 35;
    public static final int ID_i3 = 0;
    public static final int ID_i4 = 3;
    public static final int ID_i5 = 6;
    public static final int ID_i6 = 0;
    public static final int ID_i7 = 36;
    /**
     * ID_j0 is 3, the same value as ID_o0 further down, even though it falls outside the run from
     * ID_l0 upward.
     */
    public static final int ID_j0 = 3;
    public static final int ID_j3 = 1;
    public static final int ID_j4 = 4;
    public static final int ID_j5 = 7;
    public static final int ID_j6 = 1;
    public static final int ID_j7 = 37;
    public static final int ID_k1 = 0;
    public static final int ID_k3 = 2;
    public static final int ID_k4 = 5;
    public static final int ID_k5 = 8;
    public static final int ID_k6 = 2;
    public static final int ID_k7 = 38;
    /**
     * ID_l0 starts a run at 0 that rises by one per letter up to ID_z0 at 14, while ID_a0 to ID_g0
     * hold 14 to 20, so ID_a0 and ID_z0 share the value 14.
     */
    public static final int ID_l0 = 0;
    public static final int ID_l1 = 1;
    public static final int ID_l3 = 3;
    public static final int ID_l4 = 6;
    public static final int ID_l5 = 9;
    public static final int ID_l6 = 3;
    public static final int ID_l7 = 39;
    public static final int ID_m0 = 1;
    public static final int ID_m2 = 0;
    public static final int ID_m3 = 4;
    public static final int ID_m4 = 7;
    public static final int ID_m6 = 4;
    public static final int ID_m7 = 40;
    public static final int ID_n = 0;
    public static final int ID_n0 = 2;
    public static final int ID_n1 = 0;
    public static final int ID_n2 = 1;
    public static final int ID_n3 = 5;
    public static final int ID_n4 = 8;
    public static final int ID_n6 = 5;
    public static final int ID_n7 = 41;
    public static final int ID_o = 1;
    public static final int ID_o0 = 3;
    public static final int ID_o1 = 1;
    public static final int ID_o2 = 2;
    public static final int ID_o3 = 6;
    public static final int ID_o4 = 9;
    public static final int ID_o6 = 6;
    public static final int ID_o7 = 42;
    public static final int ID_p = 2;
    public static final int ID_p0 = 4;
    public static final int ID_p1 = 2;
    public static final int ID_p3 = 7;
    public static final int ID_p4 = 10;
    public static final int ID_p6 = 7;
    public static final int ID_p7 = 43;
    public static final int ID_q0 = 5;
    public static final int ID_q2 = 0;
    /**
     * ID_q3 and ID_q4 both hold 11, just as ID_r3 and ID_r4 both hold 12, so names with the same
     * letter but different digits can still be equal.
     */
    public static final int ID_q3 = 11;
    public static final int ID_q4 = 11;
    public static final int ID_q5 = 0;
    public static final int ID_q6 = 8;
    public static final int ID_q7 = 44;
    public static final int ID_r0 = 6;
    public static final int ID_r2 = 1;
    public static final int ID_r3 = 12;
    public static final int ID_r4 = 12;
    public static final int ID_r5 = 1;
    public static final int ID_r6 = 9;
    public static final int ID_r7 = 45;
    public static final int ID_s0 = 7;
    public static final int ID_s2 = 2;
    public static final int ID_s4 = 13;
    public static final int ID_s5 = 2;
    public static final int ID_s6 = 10;
    public static final int ID_s7 = 46;
    public static final int ID_t0 = 8;
    public static final int ID_t2 = 3;
    /**
     * ID_t3 drops back to 0 right after ID_r3 at 12, and ID_u3 and ID_v3 continue at 1 and 2;
     * alphabetical order of the names says nothing about the order of the values.
     */
    public static final int ID_t3 = 0;
    public static final int ID_t4 = 14;
    public static final int ID_t5 = 3;
    public static final int ID_t6 = 12;
    public static final int ID_t7 = 47;
    public static final int ID_u0 = 9;
    public static final int ID_u2 = 4;
    public static final int ID_u3 = 1;
    public static final int ID_u4 = 15;
    public static final int ID_u5 = 4;
    public static final int ID_u6 = 14;
    public static final int ID_u7 = 48;
    public static final int ID_v0 = 10;
    public static final int ID_v2 = 5;
    public static final int ID_v3 = 2;
    public static final int ID_v4 = 16;
    public static final int ID_v5 = 5;
    public static final int ID_v7 = 49;
    public static final int ID_w = 0;
    public static final int ID_w0 = 11;
    public static final int ID_w2 = 6;
    public static final int ID_w4 = 17;
    public static final int ID_w5 = 6;
    public static final int ID_w6 = 0;
    public static final int ID_w7 = 50;
    public static final int ID_x = 1;
    public static final int ID_x0 = 12;
    public static final int ID_x2 = 7;
    public static final int ID_x4 = 18;
    public static final int ID_x5 = 7;
    public static final int ID_x7 = 51;
    public static final int ID_y = 2;
    public static final int ID_y0 = 13;
    public static final int ID_y2 = 8;
    public static final int ID_y3 = 0;
    public static final int ID_y4 = 19;
    public static final int ID_y6 = 0;
    public static final int ID_y7 = 52;
    public static final int ID_z = 3;
    public static final int ID_z0 = 14;
    public static final int ID_z2 = 9;
    public static final int ID_z3 = 1;
    public static final int ID_z4 = 20;
    public static final int ID_z6 = 1;
    public static final int ID_z7 = 53;
    /**
     * IDS_a has 29 entries, so valid indices run from 0 to 28, and its values rise from first to
     * last. Declaring the field final fixes only which array it refers to. Its elements can still
     * be assigned, and any such write is seen by every reader, because all of them share this one
     * instance.
     */
    public static final int[] IDS_a = {2130968643, 2130968650, 2130968651, 2130968863, 2130968864, 2130968865,
            2130968866, 2130968867, 2130968868, 2130968909, 2130968937, 2130968938, 2130968972, 2130969221,
            2130969228, 2130969234, 2130969235, 2130969239, 2130969259, 2130969284, 2130969406, 2130969524,
            2130969579, 2130969601, 2130969602, 2130969722, 2130969726, 2130969859, 2130969872};
    /**
     * A one-element array, so only index 0 is valid; IDS_z1, IDS_g2 and IDS_e4 all begin with this
     * same value.
     */
    public static final int[] IDS_b = {16842931};
    /**
     * The same single value opens IDS_i0, where it is again at index 0.
     */
    public static final int[] IDS_c = {16843071};
    /**
     * The length is 0, so a loop over it runs no times, and any index, 0 included, throws
     * ArrayIndexOutOfBoundsException. Code that reads a fixed position from it must check the
     * length first.
     */
    public static final int[] IDS_d = {};
    /**
     * Several values here also appear in IDS_a, but not always at the same position: 2130968650 is
     * index 1 in both, while 2130969221 is index 3 here and index 13 in IDS_a. A constant written
     * for one array cannot be reused for another just because the two share values.
     */
    public static final int[] IDS_e = {2130968643, 2130968650, 2130968788, 2130969221, 2130969726, 2130969872};
    public static final int[] IDS_f = {2130968996, 2130969266};
    /**
     * Eight entries in ascending order. Inserting a value in the middle would push every later
     * entry up one place, and each constant naming one of those later positions would then read
     * the entry just before the one it was written for.
     */
    public static final int[] IDS_g = {16842994, 2130968704, 2130968705, 2130969395, 2130969396, 2130969520,
            2130969671, 2130969675};
    /**
     * IDS_h and IDS_A5 hold the same six values but are two separate arrays: == between them is
     * false, Arrays.equals is true, and a write into one leaves the other unchanged.
     */
    public static final int[] IDS_h = {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
    public static final int[] IDS_i = {16842960, 16843161};
    /**
     * Its first value, 16843161, is also the second entry of IDS_i and the only entry of IDS_B5,
     * so it sits at index 0 here, index 1 in IDS_i and index 0 in IDS_B5.
     */
    public static final int[] IDS_j = {16843161, 16843849, 16843850, 16843851};
    /**
     * Holds 2130968972 at index 3; the same value recurs in many arrays below, each time at a
     * position set by whatever precedes it there.
     */
    public static final int[] IDS_k = {16842964, 16843919, 16844096, 2130968972, 2130968997, 2130969385,
            2130969386, 2130969711};
    /**
     * IDS_l and IDS_m hold four and three entries, so their highest valid indices are 3 and 2.
     */
    public static final int[] IDS_l = {2130969705, 2130969706, 2130969708, 2130969709};
    public static final int[] IDS_m = {2130969381, 2130969382, 2130969383};
    public static final int[] IDS_q = {16843033, 2130969696, 2130969857, 2130969858};
    public static final int[] IDS_r = {16843074, 2130969853, 2130969854, 2130969855};
    /**
     * IDS_s and IDS_t both start with 16842804, which also opens IDS_k0, IDS_H3, IDS_L7 and
     * IDS_Q7, always at index 0.
     */
    public static final int[] IDS_s = {16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
    /**
     * 21 entries, indices 0 to 20. Among them, 2130969062, 2130969071, 2130969774 and 2130969829
     * sit at indices 15, 16, 19 and 20.
     */
    public static final int[] IDS_t = {16842804, 2130968637, 2130968638, 2130968639, 2130968640, 2130968641,
            2130968951, 2130968952, 2130968953, 2130968954, 2130968956, 2130968957, 2130968958, 2130968959,
            2130969031, 2130969062, 2130969071, 2130969310, 2130969388, 2130969774, 2130969829};
    /**
     * IDS_u has 125 entries, indices 0 to 124, and every value is higher than the one before it.
     * With a list this long, counting by hand to find a position is easy to get wrong. Finding the
     * value by search, for example with Arrays.binarySearch, which depends on this ascending
     * order, confirms its index.
     */
    public static final int[] IDS_u = {16842839, 16842926, 2130968578, 2130968579, 2130968580, 2130968581,
            2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968589,
            2130968590, 2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598,
            2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606,
            2130968607, 2130968608, 2130968612, 2130968614, 2130968615, 2130968616, 2130968617, 2130968636,
            2130968679, 2130968697, 2130968698, 2130968699, 2130968700, 2130968701, 2130968707, 2130968708,
            2130968732, 2130968742, 2130968801, 2130968802, 2130968803, 2130968805, 2130968806, 2130968807,
            2130968808, 2130968825, 2130968827, 2130968838, 2130968879, 2130968928, 2130968933, 2130968934,
            2130968940, 2130968945, 2130968963, 2130968964, 2130968968, 2130968969, 2130968971, 2130969234,
            2130969253, 2130969391, 2130969392, 2130969393, 2130969394, 2130969397, 2130969398, 2130969399,
            2130969400, 2130969401, 2130969402, 2130969403, 2130969404, 2130969405, 2130969552, 2130969553,
            2130969554, 2130969578, 2130969580, 2130969608, 2130969610, 2130969611, 2130969612, 2130969640,
            2130969648, 2130969650, 2130969651, 2130969688, 2130969689, 2130969738, 2130969797, 2130969799,
            2130969800, 2130969801, 2130969803, 2130969804, 2130969805, 2130969806, 2130969817, 2130969818,
            2130969875, 2130969876, 2130969878, 2130969879, 2130969915, 2130969930, 2130969931, 2130969932,
            2130969933, 2130969934, 2130969935, 2130969936, 2130969937, 2130969938, 2130969939};
    /**
     * Twelve entries, so the highest valid index is 11.
     */
    public static final int[] IDS_v = {2130968644, 2130968654, 2130968655, 2130968657, 2130968658, 2130968659,
            2130969236, 2130969237, 2130969454, 2130969531, 2130969913, 2130969914};
    /**
     * IDS_I and the earlier IDS_i are unrelated arrays whose names differ only in case; IDS_I has
     * nine entries and IDS_i two.
     */
    public static final int[] IDS_I = {16843065, 2130969226, 2130969261, 2130969468, 2130969663, 2130969665,
            2130969887, 2130969890, 2130969892};
    /**
     * Ends with 2130969545, 2130969547 and 2130969548. The same three also appear in IDS_L and
     * IDS_Y1, and 2130969545 alone also appears in IDS_d4, each at a different index.
     */
    public static final int[] IDS_J = {2130968652, 2130968972, 2130969014, 2130969015, 2130969016, 2130969017,
            2130969018, 2130969229, 2130969523, 2130969545, 2130969547, 2130969548};
    /**
     * Its first value, 16843072, follows IDS_c's single value inside IDS_i0, where the two sit at
     * indices 1 and 0.
     */
    public static final int[] IDS_K = {16843072, 2130969278};
    /**
     * IDS_L has 22 entries. All seven values of IDS_Y1 appear here in the same order, from index
     * 13 onward and with gaps, so what IDS_Y1 holds at index 0 is what IDS_L holds at index 13.
     * Index constants for one of these arrays do not carry over to the other.
     */
    public static final int[] IDS_L = {16843039, 16843040, 16843840, 2130968652, 2130968666, 2130968667,
            2130968668, 2130968669, 2130968670, 2130968672, 2130968673, 2130968674, 2130969215, 2130969411,
            2130969412, 2130969413, 2130969545, 2130969547, 2130969548, 2130969551, 2130969657, 2130969660};
    public static final int[] IDS_h0 = {2130968622};
    public static final int[] IDS_i0 = {16843071, 16843072, 2130968711, 2130968712, 2130968713, 2130968715,
            2130968716, 2130968717, 2130968869, 2130968870, 2130968872, 2130968873, 2130968875};
    public static final int[] IDS_k0 = {16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237,
            2130968735, 2130968736, 2130968740, 2130968741, 2130968743, 2130968744, 2130968745, 2130968747,
            2130968748, 2130968749, 2130968750, 2130968751, 2130968752, 2130968753, 2130968758, 2130968759,
            2130968760, 2130968762, 2130968781, 2130968782, 2130968783, 2130968784, 2130968785, 2130968786,
            2130968787, 2130968986, 2130969227, 2130969240, 2130969245, 2130969624, 2130969657, 2130969660,
            2130969667, 2130969819, 2130969834};
    /**
     * IDS_J2 below holds 2130969652 and 2130969678; here they sit at indices 4 and 6, with
     * 2130969676 between them at 5.
     */
    public static final int[] IDS_a1 = {2130968734, 2130968754, 2130968755, 2130968756, 2130969652, 2130969676,
            2130969678};
    public static final int[] IDS_i1 = {2130969262, 2130969264, 2130969265};
    public static final int[] IDS_j1 = {2130968777, 2130968780};
    /**
     * The middle value, 2130969442 at index 1, is the only entry of IDS_R4.
     */
    public static final int[] IDS_m1 = {2130968778, 2130969442, 2130969653};
    public static final int[] IDS_q1 = {2130968792, 2130968793, 2130968794, 2130968877, 2130968999, 2130969000,
            2130969001, 2130969002, 2130969003, 2130969004, 2130969005, 2130969006, 2130969013, 2130969073,
            2130969457, 2130969633, 2130969635, 2130969712, 2130969859, 2130969861, 2130969862, 2130969869,
            2130969874};
    public static final int[] IDS_r1 = {2130969319, 2130969320};
    public static final int[] IDS_s1 = {16843173, 16843551, 2130968623};
    public static final int[] IDS_t1 = {16843015, 2130968702, 2130968709, 2130968710};
    public static final int[] IDS_u1 = {16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000,
            16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554,
            16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840,
            2130968626, 2130968627, 2130968661, 2130968662, 2130968663, 2130968730, 2130968858, 2130968859,
            2130968950, 2130969042, 2130969043, 2130969044, 2130969045, 2130969046, 2130969047, 2130969048,
            2130969049, 2130969050, 2130969051, 2130969052, 2130969053, 2130969054, 2130969056, 2130969057,
            2130969058, 2130969059, 2130969060, 2130969217, 2130969321, 2130969322, 2130969323, 2130969324,
            2130969325, 2130969326, 2130969327, 2130969328, 2130969329, 2130969330, 2130969331, 2130969332,
            2130969333, 2130969334, 2130969335, 2130969336, 2130969337, 2130969338, 2130969339, 2130969340,
            2130969341, 2130969342, 2130969343, 2130969344, 2130969345, 2130969346, 2130969347, 2130969348,
            2130969349, 2130969350, 2130969351, 2130969352, 2130969353, 2130969354, 2130969355, 2130969356,
            2130969357, 2130969358, 2130969359, 2130969360, 2130969361, 2130969362, 2130969363, 2130969364,
            2130969365, 2130969366, 2130969368, 2130969369, 2130969370, 2130969371, 2130969372, 2130969373,
            2130969374, 2130969375, 2130969376, 2130969379, 2130969384, 2130969501, 2130969502, 2130969562,
            2130969571, 2130969576, 2130969603, 2130969604, 2130969605, 2130969895, 2130969897, 2130969899,
            2130969920};
    /**
     * Repeats long stretches of IDS_u1, such as the run from 2130969321 up to 2130969366. Because
     * the entries before that run differ between the two arrays, the run starts at a different
     * index in each.
     */
    public static final int[] IDS_v1 = {16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972,
            16842996, 16842997, 16842998, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071,
            16843072, 16843699, 16843700, 16843701, 16843702, 16843840, 16844091, 16844092, 2130968661,
            2130968662, 2130968663, 2130968730, 2130968766, 2130968767, 2130968768, 2130968769, 2130968770,
            2130968855, 2130968858, 2130968859, 2130969042, 2130969043, 2130969044, 2130969045, 2130969046,
            2130969047, 2130969048, 2130969049, 2130969050, 2130969051, 2130969052, 2130969053, 2130969054,
            2130969056, 2130969057, 2130969058, 2130969059, 2130969060, 2130969217, 2130969313, 2130969321,
            2130969322, 2130969323, 2130969324, 2130969325, 2130969326, 2130969327, 2130969328, 2130969329,
            2130969330, 2130969331, 2130969332, 2130969333, 2130969334, 2130969335, 2130969336, 2130969337,
            2130969338, 2130969339, 2130969340, 2130969341, 2130969342, 2130969343, 2130969344, 2130969345,
            2130969346, 2130969347, 2130969348, 2130969349, 2130969350, 2130969351, 2130969352, 2130969353,
            2130969354, 2130969355, 2130969356, 2130969357, 2130969358, 2130969359, 2130969360, 2130969361,
            2130969362, 2130969363, 2130969364, 2130969365, 2130969366, 2130969368, 2130969369, 2130969370,
            2130969371, 2130969372, 2130969373, 2130969374, 2130969375, 2130969376, 2130969379, 2130969380,
            2130969384};
    public static final int[] IDS_w1 = {2130968861, 2130969575};
    /**
     * Matches IDS_u1 for its first 13 entries, then inserts 16843189 and 16843190, so everything
     * after them shifts by two. 16843551, for example, is index 13 in IDS_u1 but index 15 here.
     */
    public static final int[] IDS_x1 = {16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000,
            16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552,
            16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702,
            16843770, 16843840, 2130968626, 2130968627, 2130968661, 2130968662, 2130968663, 2130968730,
            2130968854, 2130968858, 2130968859, 2130968927, 2130968950, 2130969042, 2130969043, 2130969044,
            2130969045, 2130969046, 2130969047, 2130969048, 2130969049, 2130969050, 2130969051, 2130969052,
            2130969053, 2130969054, 2130969056, 2130969057, 2130969058, 2130969059, 2130969060, 2130969217,
            2130969321, 2130969322, 2130969323, 2130969324, 2130969325, 2130969326, 2130969327, 2130969328,
            2130969329, 2130969330, 2130969331, 2130969332, 2130969333, 2130969334, 2130969335, 2130969336,
            2130969337, 2130969338, 2130969340, 2130969341, 2130969342, 2130969343, 2130969344, 2130969345,
            2130969346, 2130969347, 2130969348, 2130969349, 2130969350, 2130969351, 2130969352, 2130969353,
            2130969354, 2130969355, 2130969356, 2130969357, 2130969358, 2130969359, 2130969360, 2130969361,
            2130969363, 2130969364, 2130969365, 2130969366, 2130969368, 2130969369, 2130969370, 2130969371,
            2130969372, 2130969373, 2130969374, 2130969375, 2130969376, 2130969379, 2130969384, 2130969501,
            2130969502, 2130969562, 2130969571, 2130969576, 2130969605, 2130969897, 2130969899};
    public static final int[] IDS_y1 = {2130969306, 2130969710};
    /**
     * Opens with 16842931, the single value of IDS_b, then continues with six larger values in
     * ascending order.
     */
    public static final int[] IDS_z1 = {16842931, 2130969316, 2130969317, 2130969318, 2130969367, 2130969377,
            2130969378};
    /**
     * IDS_A1 and the earlier IDS_a1 differ only in case and share no values.
     */
    public static final int[] IDS_A1 = {2130968634, 2130968903, 2130968904, 2130968905, 2130968906, 2130968907,
            2130968908, 2130968910, 2130968911, 2130968912, 2130969465};
    public static final int[] IDS_B1 = {2130968632, 2130968633, 2130968660, 2130968800, 2130968955, 2130969214,
            2130969687, 2130969841};
    /**
     * Holds only 2130968972, which appears at index 12 in IDS_a, index 3 in IDS_k and index 1 in
     * both IDS_J and IDS_D1.
     */
    public static final int[] IDS_C1 = {2130968972};
    public static final int[] IDS_D1 = {2130968791, 2130968972, 2130969007, 2130969227, 2130969667, 2130969672};
    public static final int[] IDS_E1 = {2130968664, 2130968665};
    public static final int[] IDS_H1 = {16842766, 2130968652, 2130968653, 2130968678, 2130968972, 2130968986,
            2130969019, 2130969020, 2130969227, 2130969238, 2130969456, 2130969600, 2130969624, 2130969657,
            2130969660, 2130969667, 2130969907};
    /**
     * Its single value is the first of the two in IDS_E1.
     */
    public static final int[] IDS_I1 = {2130968664};
    public static final int[] IDS_K1 = {2130969295, 2130969389};
    /**
     * Seven consecutive values from 2130969063 to 2130969069, so here each position equals the
     * value minus 2130969063; for example, 2130969066 is at index 3.
     */
    public static final int[] IDS_N1 = {2130969063, 2130969064, 2130969065, 2130969066, 2130969067, 2130969068,
            2130969069};
    public static final int[] IDS_O1 = {16844082, 16844083, 16844095, 16844143, 16844144, 2130969061, 2130969070,
            2130969071, 2130969072, 2130969905};
    public static final int[] IDS_P1 = {16843017, 16843264, 2130969074};
    /**
     * IDS_U1 equals this array without its middle entry, so 16842961 is index 2 here and index 1
     * in IDS_U1.
     */
    public static final int[] IDS_T1 = {16842755, 16842960, 16842961};
    public static final int[] IDS_U1 = {16842755, 16842961};
    /**
     * Twelve ascending entries, indices 0 to 11.
     */
    public static final int[] IDS_V1 = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265,
            16843275, 16844048, 16844049, 16844050, 16844051};
    public static final int[] IDS_W1 = {16843173, 16844052};
    public static final int[] IDS_X1 = {2130968625, 2130968675, 2130968696, 2130968878, 2130968900, 2130969254,
            2130969255, 2130969256, 2130969257, 2130969543, 2130969626, 2130969627, 2130969628, 2130969922};
    public static final int[] IDS_Y1 = {2130969411, 2130969412, 2130969413, 2130969545, 2130969547, 2130969548,
            2130969551};
    public static final int[] IDS_Z1 = {16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557,
            16843558, 16843559, 16843560, 16843770, 16843840, 2130968902, 2130969076, 2130969501, 2130969503,
            2130969895, 2130969897, 2130969899};
    /**
     * IDS_a2 and IDS_c2 agree for their first 16 entries, and both have 21. After that, IDS_c2
     * starts at 2130969923 while IDS_a2 starts one value higher, so 2130969924 is index 16 here
     * but index 17 in IDS_c2.
     */
    public static final int[] IDS_a2 = {16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559,
            16843560, 16843770, 16843840, 2130968902, 2130969076, 2130969501, 2130969503, 2130969897, 2130969899,
            2130969924, 2130969925, 2130969926, 2130969927, 2130969928};
    public static final int[] IDS_b2 = {2130968902, 2130968950, 2130969076, 2130969304, 2130969503, 2130969562,
            2130969565, 2130969566, 2130969567, 2130969568, 2130969679, 2130969897};
    public static final int[] IDS_c2 = {16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559,
            16843560, 16843770, 16843840, 2130968902, 2130969076, 2130969501, 2130969503, 2130969897, 2130969899,
            2130969923, 2130969924, 2130969925, 2130969926, 2130969927};
    public static final int[] IDS_d2 = {2130969076, 2130969503, 2130969504, 2130969505, 2130969533, 2130969535,
            2130969536, 2130969901, 2130969902, 2130969903, 2130969917, 2130969918, 2130969919};
    /**
     * Starts with 16842948, like IDS_u1, IDS_v1, IDS_x1 and IDS_V4.
     */
    public static final int[] IDS_e2 = {16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002,
            16843701, 16843702, 2130968661, 2130968662, 2130968663, 2130968730, 2130968858, 2130968859,
            2130969217, 2130969321, 2130969322, 2130969323, 2130969324, 2130969325, 2130969326, 2130969327,
            2130969328, 2130969329, 2130969330, 2130969331, 2130969332, 2130969333, 2130969334, 2130969335,
            2130969336, 2130969337, 2130969338, 2130969339, 2130969340, 2130969341, 2130969342, 2130969343,
            2130969344, 2130969345, 2130969346, 2130969347, 2130969348, 2130969349, 2130969350, 2130969351,
            2130969352, 2130969353, 2130969354, 2130969356, 2130969357, 2130969358, 2130969359, 2130969360,
            2130969361, 2130969362, 2130969363, 2130969364, 2130969365, 2130969366, 2130969368, 2130969369,
            2130969370, 2130969371, 2130969372, 2130969373, 2130969374, 2130969375, 2130969376, 2130969379,
            2130969384, 2130969455, 2130969459, 2130969467, 2130969471};
    public static final int[] IDS_f2 = {16842927, 16842948, 16843046, 16843047, 16843048, 2130968938, 2130968943,
            2130969460, 2130969666};
    public static final int[] IDS_g2 = {16842931, 16842996, 16842997, 16843137};
    public static final int[] IDS_h2 = {2130969258, 2130969263};
    public static final int[] IDS_i2 = {16843436, 16843437};
    public static final int[] IDS_j2 = {2130968645, 2130968646, 2130968647, 2130968648};
    public static final int[] IDS_k2 = {2130969414, 2130969415, 2130969416, 2130969417, 2130969418, 2130969419};
    public static final int[] IDS_l2 = {16843296, 2130969673, 2130969674};
    /**
     * Holds 16843191 through 16843194 at indices 1 to 4; IDS_W2 opens with the same four values at
     * indices 0 to 3.
     */
    public static final int[] IDS_p2 = {16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968652,
            2130968653, 2130968886, 2130968972, 2130969239, 2130969241, 2130969242, 2130969243, 2130969246,
            2130969247, 2130969624, 2130969657, 2130969660, 2130969713, 2130969714};
    public static final int[] IDS_J2 = {2130968733, 2130969652, 2130969678};
    public static final int[] IDS_N2 = {16843277, 2130968913, 2130968914, 2130968915, 2130968916, 2130969529,
            2130969609, 2130969940, 2130969941, 2130969942};
    public static final int[] IDS_W2 = {16843191, 16843192, 16843193, 16843194, 2130969276, 2130969288,
            2130969289, 2130969296, 2130969297, 2130969301};
    public static final int[] IDS_h3 = {16843237, 2130968714, 2130968735, 2130968737, 2130968738, 2130968739,
            2130968740, 2130969624, 2130969657, 2130969660, 2130969707, 2130969713, 2130969714};
    /**
     * IDS_x3 is this array without its middle entry, and both end with 2130969908, the single
     * value of IDS_E5.
     */
    public static final int[] IDS_s3 = {2130968709, 2130968729, 2130969908};
    public static final int[] IDS_w3 = {2130968939, 2130968941, 2130968942, 2130968944, 2130969311};
    public static final int[] IDS_x3 = {2130968709, 2130969908};
    public static final int[] IDS_A3 = {2130969657, 2130969660};
    /**
     * IDS_D3 and IDS_H3 differ only at index 0, so reading index 1 or 2 gives the same value from
     * either.
     */
    public static final int[] IDS_D3 = {16843958, 16844159, 2130969388};
    public static final int[] IDS_H3 = {16842804, 16844159, 2130969388};
    public static final int[] IDS_L3 = {2130968779, 2130969305};
    public static final int[] IDS_M3 = {2130969407, 2130969409, 2130969523, 2130969723, 2130969860};
    /**
     * All six values here also appear in IDS_T3, but not as one unbroken run there, so their
     * positions differ between the two.
     */
    public static final int[] IDS_S3 = {16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
    public static final int[] IDS_T3 = {16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231,
            16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130968591, 2130968609, 2130968611,
            2130968624, 2130968862, 2130969246, 2130969247, 2130969532, 2130969664, 2130969881};
    public static final int[] IDS_U3 = {16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057,
            2130969599, 2130969715};
    /**
     * Six consecutive values, so the index is the value minus 2130969472; 2130969475, for example,
     * is index 3.
     */
    public static final int[] IDS_V3 = {2130969472, 2130969473, 2130969474, 2130969475, 2130969476, 2130969477};
    public static final int[] IDS_W3 = {2130968626, 2130968627, 2130968950, 2130969500, 2130969502, 2130969562,
            2130969603, 2130969604, 2130969605, 2130969897};
    public static final int[] IDS_X3 = {2130969534, 2130969537};
    public static final int[] IDS_Y3 = {2130968630, 2130968901, 2130969313, 2130969478, 2130969501, 2130969668};
    public static final int[] IDS_Z3 = {2130968917, 2130969314};
    public static final int[] IDS_a4 = {2130969771, 2130969772, 2130969773};
    public static final int[] IDS_b4 = {16843093, 16843097, 16843173, 2130969410, 2130969657};
    public static final int[] IDS_c4 = {2130968652, 2130968972, 2130969274, 2130969275, 2130969280, 2130969281,
            2130969285, 2130969286, 2130969287, 2130969299, 2130969300, 2130969301, 2130969309, 2130969461};
    public static final int[] IDS_d4 = {2130969220, 2130969283, 2130969462, 2130969545, 2130969551};
    public static final int[] IDS_e4 = {16842931, 16842964, 16842973, 16843039, 2130968681, 2130968941,
            2130968942, 2130968961, 2130968972, 2130969220, 2130969275, 2130969277, 2130969279, 2130969280,
            2130969281, 2130969282, 2130969287, 2130969288, 2130969289, 2130969290, 2130969291, 2130969292,
            2130969293, 2130969294, 2130969298, 2130969301, 2130969302, 2130969461, 2130969657, 2130969660,
            2130969716, 2130969717, 2130969718, 2130969719, 2130969882};
    public static final int[] IDS_M4 = {2130968776, 2130969770};
    public static final int[] IDS_N4 = {2130968635, 2130968947, 2130968948, 2130968949, 2130969387, 2130969451,
            2130969458, 2130969506, 2130969528, 2130969539, 2130969625, 2130969691, 2130969692, 2130969693,
            2130969694, 2130969695, 2130969883, 2130969884, 2130969885};
    public static final int[] IDS_O4 = {16843126, 16843465, 2130969542};
    public static final int[] IDS_P4 = {2130969704};
    public static final int[] IDS_Q4 = {16842972, 16843551, 2130969355, 2130969501, 2130969920};
    /**
     * A one-element array whose value is index 1 of IDS_m1.
     */
    public static final int[] IDS_R4 = {2130969442};
    public static final int[] IDS_T4 = {2130969469, 2130969912};
    public static final int[] IDS_U4 = {2130969544, 2130969550};
    public static final int[] IDS_V4 = {16842948, 16842987, 16842993, 2130969021, 2130969022, 2130969023,
            2130969024, 2130969025, 2130969315, 2130969622, 2130969686, 2130969697};
    public static final int[] IDS_W4 = {2130969269};
    public static final int[] IDS_Y4 = {2130968671};
    public static final int[] IDS_a5 = {16842970, 16843039, 16843296, 16843364, 2130968781, 2130968853,
            2130968921, 2130969216, 2130969248, 2130969312, 2130969606, 2130969607, 2130969637, 2130969638,
            2130969720, 2130969730, 2130969921};
    public static final int[] IDS_b5 = {2130968881, 2130968882, 2130968883, 2130968884, 2130968885, 2130968887,
            2130968888, 2130968889, 2130968890, 2130968891};
    /**
     * Holds every value from 2130968869 to 2130968875, while IDS_i0 skips 2130968871 and
     * 2130968874. As a result, 2130968872 is index 3 here but index 10 in IDS_i0.
     */
    public static final int[] IDS_m5 = {2130968869, 2130968870, 2130968871, 2130968872, 2130968873, 2130968874,
            2130968875, 2130969657, 2130969660, 2130969713, 2130969714};
    public static final int[] IDS_n5 = {16842766, 16842788, 16843078, 16843486, 16843487, 2130969218, 2130969219,
            2130969307, 2130969308, 2130969842, 2130969843, 2130969844, 2130969845, 2130969846, 2130969850,
            2130969851, 2130969852, 2130969856, 2130969887, 2130969888, 2130969889, 2130969891};
    public static final int[] IDS_o5 = {2130969681, 2130969682, 2130969683};
    public static final int[] IDS_p5 = {16843039, 2130968610, 2130968628, 2130968649, 2130968652, 2130968653,
            2130968972, 2130969452};
    public static final int[] IDS_y5 = {16842930, 16843126, 16843131, 16843362, 2130969579};
    public static final int[] IDS_z5 = {16842960, 2130968860};
    /**
     * Same contents as IDS_h but a separate array; a change to either one must be made to both if
     * they are to stay equal.
     */
    public static final int[] IDS_A5 = {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
    public static final int[] IDS_B5 = {16843161};
    public static final int[] IDS_C5 = {2130968922};
    public static final int[] IDS_D5 = {16843044, 16843045, 16843074, 2130969670, 2130969690, 2130969734,
            2130969735, 2130969739, 2130969847, 2130969848, 2130969849, 2130969886, 2130969893, 2130969894};
    public static final int[] IDS_E5 = {2130969908};
    public static final int[] IDS_F5 = {16842754, 16842994, 16843087};
    /**
     * The values skip 2130969764 and 2130969766, so in the last stretch the position is no longer
     * the value minus the first value: 2130969765 sits at index 22, not 23.
     */
    public static final int[] IDS_G5 = {2130969742, 2130969743, 2130969744, 2130969745, 2130969746, 2130969747,
            2130969748, 2130969749, 2130969750, 2130969751, 2130969752, 2130969753, 2130969754, 2130969755,
            2130969756, 2130969757, 2130969758, 2130969759, 2130969760, 2130969761, 2130969762, 2130969763,
            2130969765, 2130969767, 2130969768, 2130969769};
    /**
     * Its last four values all occur in IDS_t, where they sit at indices 15, 16, 19 and 20.
     */
    public static final int[] IDS_h6 = {16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105,
            16843106, 16843107, 16843108, 16843692, 16844165, 2130969062, 2130969071, 2130969774, 2130969829};
    public static final int[] IDS_v6 = {2130969824};
    public static final int[] IDS_x6 = {16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098,
            2130968685, 2130968686, 2130968687, 2130968688, 2130968689, 2130968690, 2130968691, 2130968692,
            2130968693, 2130968694, 2130968695, 2130968894, 2130968895, 2130968896, 2130968897, 2130968898,
            2130968899, 2130968978, 2130968979, 2130968980, 2130968981, 2130968982, 2130968983, 2130968989,
            2130968990, 2130968991, 2130968992, 2130968993, 2130968994, 2130968995, 2130968998, 2130969222,
            2130969223, 2130969224, 2130969225, 2130969230, 2130969231, 2130969232, 2130969233, 2130969557,
            2130969558, 2130969559, 2130969560, 2130969561, 2130969572, 2130969573, 2130969574, 2130969596,
            2130969597, 2130969598, 2130969657, 2130969660, 2130969699, 2130969700, 2130969701, 2130969702,
            2130969703, 2130969727, 2130969728, 2130969729};
    public static final int[] IDS_L7 = {16842804, 2130968984, 2130968985};
    /**
     * Contains the six consecutive values 2130968863 to 2130968868 at indices 5 to 10, where IDS_a
     * holds them at indices 3 to 8.
     */
    public static final int[] IDS_P7 = {16842927, 16843072, 2130968703, 2130968789, 2130968790, 2130968863,
            2130968864, 2130968865, 2130968866, 2130968867, 2130968868, 2130969406, 2130969408, 2130969453,
            2130969461, 2130969521, 2130969522, 2130969579, 2130969722, 2130969724, 2130969725, 2130969859,
            2130969863, 2130969864, 2130969865, 2130969866, 2130969867, 2130969868, 2130969870, 2130969871};
    public static final int[] IDS_Q7 = {16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087,
            2130968652};
    public static final int[] IDS_R7 = {16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558,
            16843559, 16843560, 16843770, 16843840, 2130969895};
    public static final int[] IDS_S7 = {16842960, 2130968642, 2130968856, 2130968857, 2130968966, 2130969314,
            2130969498, 2130969562, 2130969698, 2130969896, 2130969898};
    public static final int[] IDS_T7 = {2130968860, 2130969618, 2130969619, 2130969620, 2130969621};
    public static final int[] IDS_U7 = {16842752, 16842970, 2130969546, 2130969549, 2130969839};
    public static final int[] IDS_V7 = {16842964, 2130968652, 2130968653};
    /**
     * Its single value is the first entry of IDS_u1, IDS_v1, IDS_x1, IDS_e2 and IDS_V4, and the
     * second of IDS_f2.
     */
    public static final int[] IDS_W7 = {16842948};
    /**
     * Like every array here, its length is fixed when it is created, so adding a value means
     * editing this initializer. Any position read from it must stay below 3.
     */
    public static final int[] IDS_X7 = {16842960, 16842994, 16842995};
}
