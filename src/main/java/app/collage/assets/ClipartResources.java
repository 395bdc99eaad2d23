/*
 * Holds fixed tables of Android resource ids for collage patterns, raw path files and clipart, and
 * converts in both directions between a resource id and a string name for it. Two private pairs of
 * parallel arrays, primaryNames with primaryIds and secondaryNames with secondaryIds, are matched
 * only by index. findResourceId scans a name array and returns the id at the same position, and
 * findResourceName scans an id array and returns the name at the same position. The byte type
 * argument picks which pair is searched. The public clipart arrays and offsets are exposed as they
 * are and take no part in either lookup.
 */
package app.collage.assets;

import ru.dalvalia.android.blendcollage.free.R;

/**
 * Every member is static and final, so the tables are built once when the class loads and are used
 * without creating an instance.
 */
public class ClipartResources {

	/**
	 * Selector for the primaryNames and primaryIds pair in both lookup methods. Any byte other
	 * than this and SECONDARY_CLIPART makes findResourceId return 0 and findResourceName return
	 * null.
	 */
	public final static byte PRIMARY_CLIPART = 0;
	/**
	 * Selector for the secondaryNames and secondaryIds pair in both lookup methods.
	 */
	public final static byte SECONDARY_CLIPART = 1;
	
	/**
	 * Keys for primaryIds, matched by position, so both arrays must keep the same length (139) and
	 * order. Adding or removing an entry in only one of them shifts every later mapping. A key
	 * need not equal the resource's own name: "pattern01" maps to R.drawable.pattern_001. Keys
	 * starting "raw." pair with R.raw ids and keys starting "draw." with R.drawable ids, while
	 * pattern keys carry no prefix. In the raw block, path034 to path040 sit between path009 and
	 * path010, and primaryIds repeats that order.
	 */
	private static final String[] primaryNames = {
			// patterns
			"pattern01", "pattern02", "pattern03", "pattern04", "pattern05", "pattern06", "pattern07",
			"pattern08", "pattern09", "pattern10", "pattern11", "pattern12", "pattern13",
			"pattern14", "pattern15", 
			"spec_pattern_1_01",
			"spec_pattern_2_01",
			"spec_pattern_2_02",
			"spec_pattern_2_03",
			"spec_pattern_2_04",
			"spec_pattern_2_05",
			"spec_pattern_2_06",
			"spec_pattern_3_01",
			"spec_pattern_3_02",
			"spec_pattern_3_03",
			"spec_pattern_3_04",
			"spec_pattern_3_05",
			"spec_pattern_3_06",
			"spec_pattern_3_07",
			"spec_pattern_3_08",
			"spec_pattern_3_09",
			"spec_pattern_3_10",
			"spec_pattern_3_11",
			"spec_pattern_3_12",
			"spec_pattern_4_01",
			"spec_pattern_4_02",
			"spec_pattern_4_03",
			"spec_pattern_4_04",
			"spec_pattern_4_05",
			"spec_pattern_4_06",
			"spec_pattern_4_07",
			"spec_pattern_4_08",
			"spec_pattern_4_09",
			"spec_pattern_4_10",
			"spec_pattern_4_11",
			"pattern_016",
			"pattern_017",
			"pattern_018",
			"pattern_019",
			"pattern_020",
			"pattern_021",
			"pattern_022",
			"pattern_023",
			"pattern_024",
			"pattern_025",
			"pattern_026",
			"pattern_027",
			"pattern_028",
			"pattern_029",
			"pattern_030",
			"pattern_031",
			"pattern_032",
			"pattern_033",
			"pattern_034",
			"pattern_035",
			"pattern_036",
			"pattern_037",
			"pattern_038",
			"pattern_039",
			"pattern_040",
			"pattern_041",
			"pattern_042",
			"pattern_043",
			"pattern_044",
			"pattern_045",
			// raw paths
			"raw.path001",
			"raw.path002",
			"raw.path003",
			"raw.path004",
			"raw.path005",
			"raw.path006",
			"raw.path007",
			"raw.path008",
			"raw.path009",
			"raw.path034",
			"raw.path035",
			"raw.path036",
			"raw.path037",
			"raw.path038",
			"raw.path039",
			"raw.path040",
			"raw.path010",
			"raw.path011",
			"raw.path012",
			"raw.path013",
			"raw.path014",
			"raw.path015",
			"raw.path016",
			"raw.path017",
			"raw.path018",
			"raw.path019",
			"raw.path020",
			"raw.path021",
			"raw.path022",
			"raw.path023",
			"raw.path024",
			"raw.path025",
			"raw.path026",
			"raw.path027",
			"raw.path028",
			"raw.path029",
			"raw.path030",
			"raw.path031",
			"raw.path032",
			"raw.path033",
			// clipart drawables
			"draw.clipart_3_1",
			"draw.clipart_3_2",
			"draw.clipart_3_3",
			"draw.clipart_3_4",
			"draw.clipart_3_5",
			"draw.clipart_3_6",
			"draw.clipart_3_8",
			"draw.clipart_3_9",
			"draw.clipart_3_10",
			"draw.clipart_3_11",
			"draw.clipart_3_12",
			"draw.clipart_3_13",
			"draw.clipart_3_14",
			"draw.clipart_3_15",
			"draw.clipart_3_16",
			"draw.clipart_3_17",
			"draw.clipart_3_18",
			"draw.clipart_3_19",
			"draw.clipart_3_20",
			"draw.clipart_3_21",
			"draw.clipart_3_22",
			"draw.clipart_3_23",
			"draw.clipart_3_24",
			"draw.clipart_3_25",
	};
	
	/**
	 * Ids for primaryNames in the same order: indexes 0 to 74 are pattern drawables, 75 to 114 raw
	 * path files, and 115 to 138 clipart drawables. For example, "raw.path034" sits at index 84,
	 * right after path009 at 83, so findResourceId returns primaryIds[84], which is R.raw.path034.
	 */
	private static final int[] primaryIds = {
			// patterns
			R.drawable.pattern_001,
			R.drawable.pattern_002,
			R.drawable.pattern_003,
			R.drawable.pattern_004,
			R.drawable.pattern_005,
			R.drawable.pattern_006,
			R.drawable.pattern_007,
			R.drawable.pattern_008,
			R.drawable.pattern_009,
			R.drawable.pattern_010,
			R.drawable.pattern_011,
			R.drawable.pattern_012,
			R.drawable.pattern_013,
			R.drawable.pattern_014,
			R.drawable.pattern_015,
			R.drawable.spec_pattern_1_01,
			R.drawable.spec_pattern_2_01,
			R.drawable.spec_pattern_2_02,
			R.drawable.spec_pattern_2_03,
			R.drawable.spec_pattern_2_04,
			R.drawable.spec_pattern_2_05,
			R.drawable.spec_pattern_2_06,
			R.drawable.spec_pattern_3_01,
			R.drawable.spec_pattern_3_02,
			R.drawable.spec_pattern_3_03,
			R.drawable.spec_pattern_3_04,
			R.drawable.spec_pattern_3_05,
			R.drawable.spec_pattern_3_06,
			R.drawable.spec_pattern_3_07,
			R.drawable.spec_pattern_3_08,
			R.drawable.spec_pattern_3_09,
			R.drawable.spec_pattern_3_10,
			R.drawable.spec_pattern_3_11,
			R.drawable.spec_pattern_3_12,
			R.drawable.spec_pattern_4_01,
			R.drawable.spec_pattern_4_02,
			R.drawable.spec_pattern_4_03,
			R.drawable.spec_pattern_4_04,
			R.drawable.spec_pattern_4_05,
			R.drawable.spec_pattern_4_06,
			R.drawable.spec_pattern_4_07,
			R.drawable.spec_pattern_4_08,
			R.drawable.spec_pattern_4_09,
			R.drawable.spec_pattern_4_10,
			R.drawable.spec_pattern_4_11,
			R.drawable.pattern_016,
			R.drawable.pattern_017,
			R.drawable.pattern_018,
			R.drawable.pattern_019,
			R.drawable.pattern_020,
			R.drawable.pattern_021,
			R.drawable.pattern_022,
			R.drawable.pattern_023,
			R.drawable.pattern_024,
			R.drawable.pattern_025,
			R.drawable.pattern_026,
			R.drawable.pattern_027,
			R.drawable.pattern_028,
			R.drawable.pattern_029,
			R.drawable.pattern_030,
			R.drawable.pattern_031,
			R.drawable.pattern_032,
			R.drawable.pattern_033,
			R.drawable.pattern_034,
			R.drawable.pattern_035,
			R.drawable.pattern_036,
			R.drawable.pattern_037,
			R.drawable.pattern_038,
			R.drawable.pattern_039,
			R.drawable.pattern_040,
			R.drawable.pattern_041,
			R.drawable.pattern_042,
			R.drawable.pattern_043,
			R.drawable.pattern_044,
			R.drawable.pattern_045,
			// raw paths
			R.raw.path001,
			R.raw.path002,
			R.raw.path003,
			R.raw.path004,
			R.raw.path005,
			R.raw.path006,
			R.raw.path007,
			R.raw.path008,
			R.raw.path009,
			R.raw.path034,
			R.raw.path035,
			R.raw.path036,
			R.raw.path037,
			R.raw.path038,
			R.raw.path039,
			R.raw.path040,
			R.raw.path010,
			R.raw.path011,
			R.raw.path012,
			R.raw.path013,
			R.raw.path014,
			R.raw.path015,
			R.raw.path016,
			R.raw.path017,
			R.raw.path018,
			R.raw.path019,
			R.raw.path020,
			R.raw.path021,
			R.raw.path022,
			R.raw.path023,
			R.raw.path024,
			R.raw.path025,
			R.raw.path026,
			R.raw.path027,
			R.raw.path028,
			R.raw.path029,
			R.raw.path030,
			R.raw.path031,
			R.raw.path032,
			R.raw.path033,
			// clipart drawables
			R.drawable.clipart_3_1,
			R.drawable.clipart_3_2,
			R.drawable.clipart_3_3,
			R.drawable.clipart_3_4,
			R.drawable.clipart_3_5,
			R.drawable.clipart_3_6,
			R.drawable.clipart_3_8,
			R.drawable.clipart_3_9,
			R.drawable.clipart_3_10,
			R.drawable.clipart_3_11,
			R.drawable.clipart_3_12,
			R.drawable.clipart_3_13,
			R.drawable.clipart_3_14,
			R.drawable.clipart_3_15,
			R.drawable.clipart_3_16,
			R.drawable.clipart_3_17,
			R.drawable.clipart_3_18,
			R.drawable.clipart_3_19,
			R.drawable.clipart_3_20,
			R.drawable.clipart_3_21,
			R.drawable.clipart_3_22,
			R.drawable.clipart_3_23,
			R.drawable.clipart_3_24,
			R.drawable.clipart_3_25,
	};
	
	/**
	 * Raw clipart ids, 128 in all, matched by index with secondaryNames. Sets 1 and 2 come in runs
	 * of four shapes followed by the four _bg entries with the same numbers. Set 3 contributes
	 * only _bg entries.
	 */
	private static final int[] secondaryIds = {
			R.raw.clipart_1_1,
			R.raw.clipart_1_2,
			R.raw.clipart_1_3,
			R.raw.clipart_1_4,
			R.raw.clipart_1_1_bg,
			R.raw.clipart_1_2_bg,
			R.raw.clipart_1_3_bg,
			R.raw.clipart_1_4_bg,
			R.raw.clipart_1_5,
			R.raw.clipart_1_6,
			R.raw.clipart_1_7,
			R.raw.clipart_1_8,
			R.raw.clipart_1_5_bg,
			R.raw.clipart_1_6_bg,
			R.raw.clipart_1_7_bg,
			R.raw.clipart_1_8_bg,
			R.raw.clipart_1_9,
			R.raw.clipart_1_10,
			R.raw.clipart_1_11,
			R.raw.clipart_1_12,
			R.raw.clipart_1_9_bg,
			R.raw.clipart_1_10_bg,
			R.raw.clipart_1_11_bg,
			R.raw.clipart_1_12_bg,
			R.raw.clipart_1_13,
			R.raw.clipart_1_14,
			R.raw.clipart_1_15,
			R.raw.clipart_1_16,
			R.raw.clipart_1_13_bg,
			R.raw.clipart_1_14_bg,
			R.raw.clipart_1_15_bg,
			R.raw.clipart_1_16_bg,
			R.raw.clipart_1_17,
			R.raw.clipart_1_18,
			R.raw.clipart_1_19,
			R.raw.clipart_1_20,
			R.raw.clipart_1_17_bg,
			R.raw.clipart_1_18_bg,
			R.raw.clipart_1_19_bg,
			R.raw.clipart_1_20_bg,
			R.raw.clipart_1_21,
			R.raw.clipart_1_22,
			R.raw.clipart_1_23,
			R.raw.clipart_1_24,
			R.raw.clipart_1_21_bg,
			R.raw.clipart_1_22_bg,
			R.raw.clipart_1_23_bg,
			R.raw.clipart_1_24_bg,
			R.raw.clipart_1_25,
			R.raw.clipart_1_26,
			R.raw.clipart_1_27,
			R.raw.clipart_1_28,
			R.raw.clipart_1_25_bg,
			R.raw.clipart_1_26_bg,
			R.raw.clipart_1_27_bg,
			R.raw.clipart_1_28_bg,
			R.raw.clipart_1_29,
			R.raw.clipart_1_30,
			R.raw.clipart_1_31,
			R.raw.clipart_1_32,
			R.raw.clipart_1_29_bg,
			R.raw.clipart_1_30_bg,
			R.raw.clipart_1_31_bg,
			R.raw.clipart_1_32_bg,
			R.raw.clipart_1_33,
			R.raw.clipart_1_34,
			R.raw.clipart_1_35,
			R.raw.clipart_1_36,
			R.raw.clipart_1_33_bg,
			R.raw.clipart_1_34_bg,
			R.raw.clipart_1_35_bg,
			R.raw.clipart_1_36_bg,
			R.raw.clipart_2_1,
			R.raw.clipart_2_2,
			R.raw.clipart_2_3,
			R.raw.clipart_2_4,
			R.raw.clipart_2_1_bg,
			R.raw.clipart_2_2_bg,
			R.raw.clipart_2_3_bg,
			R.raw.clipart_2_4_bg,
			R.raw.clipart_2_5,
			R.raw.clipart_2_6,
			R.raw.clipart_2_7,
			R.raw.clipart_2_8,
			R.raw.clipart_2_5_bg,
			R.raw.clipart_2_6_bg,
			R.raw.clipart_2_7_bg,
			R.raw.clipart_2_8_bg,
			R.raw.clipart_2_9,
			R.raw.clipart_2_10,
			R.raw.clipart_2_11,
			R.raw.clipart_2_12,
			R.raw.clipart_2_9_bg,
			R.raw.clipart_2_10_bg,
			R.raw.clipart_2_11_bg,
			R.raw.clipart_2_12_bg,
			R.raw.clipart_2_13,
			R.raw.clipart_2_14,
			R.raw.clipart_2_15,
			R.raw.clipart_2_16,
			R.raw.clipart_2_13_bg,
			R.raw.clipart_2_14_bg,
			R.raw.clipart_2_15_bg,
			R.raw.clipart_2_16_bg,
			R.raw.clipart_3_1_bg,
			R.raw.clipart_3_2_bg,
			R.raw.clipart_3_3_bg,
			R.raw.clipart_3_4_bg,
			R.raw.clipart_3_5_bg,
			R.raw.clipart_3_6_bg,
			R.raw.clipart_3_8_bg,
			R.raw.clipart_3_9_bg,
			R.raw.clipart_3_10_bg,
			R.raw.clipart_3_11_bg,
			R.raw.clipart_3_12_bg,
			R.raw.clipart_3_13_bg,
			R.raw.clipart_3_14_bg,
			R.raw.clipart_3_15_bg,
			R.raw.clipart_3_16_bg,
			R.raw.clipart_3_17_bg,
			R.raw.clipart_3_18_bg,
			R.raw.clipart_3_19_bg,
			R.raw.clipart_3_20_bg,
			R.raw.clipart_3_21_bg,
			R.raw.clipart_3_22_bg,
			R.raw.clipart_3_23_bg,
			R.raw.clipart_3_24_bg,
			R.raw.clipart_3_25_bg
	};
	
	/**
	 * Keys for secondaryIds, each written as "raw." plus the resource name. The order and length
	 * (128) must stay equal to secondaryIds, because findResourceName walks the ids and reads
	 * names with the same index.
	 */
	private static final String[] secondaryNames = {
			"raw.clipart_1_1",
			"raw.clipart_1_2",
			"raw.clipart_1_3",
			"raw.clipart_1_4",
			"raw.clipart_1_1_bg",
			"raw.clipart_1_2_bg",
			"raw.clipart_1_3_bg",
			"raw.clipart_1_4_bg",
			"raw.clipart_1_5",
			"raw.clipart_1_6",
			"raw.clipart_1_7",
			"raw.clipart_1_8",
			"raw.clipart_1_5_bg",
			"raw.clipart_1_6_bg",
			"raw.clipart_1_7_bg",
			"raw.clipart_1_8_bg",
			"raw.clipart_1_9",
			"raw.clipart_1_10",
			"raw.clipart_1_11",
			"raw.clipart_1_12",
			"raw.clipart_1_9_bg",
			"raw.clipart_1_10_bg",
			"raw.clipart_1_11_bg",
			"raw.clipart_1_12_bg",
			"raw.clipart_1_13",
			"raw.clipart_1_14",
			"raw.clipart_1_15",
			"raw.clipart_1_16",
			"raw.clipart_1_13_bg",
			"raw.clipart_1_14_bg",
			"raw.clipart_1_15_bg",
			"raw.clipart_1_16_bg",
			"raw.clipart_1_17",
			"raw.clipart_1_18",
			"raw.clipart_1_19",
			"raw.clipart_1_20",
			"raw.clipart_1_17_bg",
			"raw.clipart_1_18_bg",
			"raw.clipart_1_19_bg",
			"raw.clipart_1_20_bg",
			"raw.clipart_1_21",
			"raw.clipart_1_22",
			"raw.clipart_1_23",
			"raw.clipart_1_24",
			"raw.clipart_1_21_bg",
			"raw.clipart_1_22_bg",
			"raw.clipart_1_23_bg",
			"raw.clipart_1_24_bg",
			"raw.clipart_1_25",
			"raw.clipart_1_26",
			"raw.clipart_1_27",
			"raw.clipart_1_28",
			"raw.clipart_1_25_bg",
			"raw.clipart_1_26_bg",
			"raw.clipart_1_27_bg",
			"raw.clipart_1_28_bg",
			"raw.clipart_1_29",
			"raw.clipart_1_30",
			"raw.clipart_1_31",
			"raw.clipart_1_32",
			"raw.clipart_1_29_bg",
			"raw.clipart_1_30_bg",
			"raw.clipart_1_31_bg",
			"raw.clipart_1_32_bg",
			"raw.clipart_1_33",
			"raw.clipart_1_34",
			"raw.clipart_1_35",
			"raw.clipart_1_36",
			"raw.clipart_1_33_bg",
			"raw.clipart_1_34_bg",
			"raw.clipart_1_35_bg",
			"raw.clipart_1_36_bg",
			"raw.clipart_2_1",
			"raw.clipart_2_2",
			"raw.clipart_2_3",
			"raw.clipart_2_4",
			"raw.clipart_2_1_bg",
			"raw.clipart_2_2_bg",
			"raw.clipart_2_3_bg",
			"raw.clipart_2_4_bg",
			"raw.clipart_2_5",
			"raw.clipart_2_6",
			"raw.clipart_2_7",
			"raw.clipart_2_8",
			"raw.clipart_2_5_bg",
			"raw.clipart_2_6_bg",
			"raw.clipart_2_7_bg",
			"raw.clipart_2_8_bg",
			"raw.clipart_2_9",
			"raw.clipart_2_10",
			"raw.clipart_2_11",
			"raw.clipart_2_12",
			"raw.clipart_2_9_bg",
			"raw.clipart_2_10_bg",
			"raw.clipart_2_11_bg",
			"raw.clipart_2_12_bg",
			"raw.clipart_2_13",
			"raw.clipart_2_14",
			"raw.clipart_2_15",
			"raw.clipart_2_16",
			"raw.clipart_2_13_bg",
			"raw.clipart_2_14_bg",
			"raw.clipart_2_15_bg",
			"raw.clipart_2_16_bg",
			"raw.clipart_3_1_bg",
			"raw.clipart_3_2_bg",
			"raw.clipart_3_3_bg",
			"raw.clipart_3_4_bg",
			"raw.clipart_3_5_bg",
			"raw.clipart_3_6_bg",
			"raw.clipart_3_8_bg",
			"raw.clipart_3_9_bg",
			"raw.clipart_3_10_bg",
			"raw.clipart_3_11_bg",
			"raw.clipart_3_12_bg",
			"raw.clipart_3_13_bg",
			"raw.clipart_3_14_bg",
			"raw.clipart_3_15_bg",
			"raw.clipart_3_16_bg",
			"raw.clipart_3_17_bg",
			"raw.clipart_3_18_bg",
			"raw.clipart_3_19_bg",
			"raw.clipart_3_20_bg",
			"raw.clipart_3_21_bg",
			"raw.clipart_3_22_bg",
			"raw.clipart_3_23_bg",
			"raw.clipart_3_24_bg",
			"raw.clipart_3_25_bg"
	};

	/**
	 * The 24 clipart drawables are not in numeric order: clipart_3_25 sits at index 16 and
	 * clipart_3_18 at index 22. clipart3BgIds uses the same order, so one index picks a drawable
	 * and the _bg entry with the same number.
	 */
	public static final int[] clipart3Ids = {
		R.drawable.clipart_3_1,
		R.drawable.clipart_3_2,
		R.drawable.clipart_3_3,
		R.drawable.clipart_3_4,
		R.drawable.clipart_3_5,
		R.drawable.clipart_3_6,
		R.drawable.clipart_3_8,
		R.drawable.clipart_3_9,
		R.drawable.clipart_3_10,
		R.drawable.clipart_3_11,
		R.drawable.clipart_3_12,
		R.drawable.clipart_3_13,
		R.drawable.clipart_3_14,
		R.drawable.clipart_3_15,
		R.drawable.clipart_3_16,
		R.drawable.clipart_3_17,
		R.drawable.clipart_3_25,
		R.drawable.clipart_3_19,
		R.drawable.clipart_3_20,
		R.drawable.clipart_3_21,
		R.drawable.clipart_3_22,
		R.drawable.clipart_3_23,
		R.drawable.clipart_3_18,
		R.drawable.clipart_3_24,
	};
	
	/**
	 * Follows clipart3Ids position for position, including 3_25 at index 16 and 3_18 at index 22,
	 * so both arrays can be read with one index.
	 */
	public static final int[] clipart3BgIds = {
		R.raw.clipart_3_1_bg,
		R.raw.clipart_3_2_bg,
		R.raw.clipart_3_3_bg,
		R.raw.clipart_3_4_bg,
		R.raw.clipart_3_5_bg,
		R.raw.clipart_3_6_bg,
		R.raw.clipart_3_8_bg,
		R.raw.clipart_3_9_bg,
		R.raw.clipart_3_10_bg,
		R.raw.clipart_3_11_bg,
		R.raw.clipart_3_12_bg,
		R.raw.clipart_3_13_bg,
		R.raw.clipart_3_14_bg,
		R.raw.clipart_3_15_bg,
		R.raw.clipart_3_16_bg,
		R.raw.clipart_3_17_bg,
		R.raw.clipart_3_25_bg,
		R.raw.clipart_3_19_bg,
		R.raw.clipart_3_20_bg,
		R.raw.clipart_3_21_bg,
		R.raw.clipart_3_22_bg,
		R.raw.clipart_3_23_bg,
		R.raw.clipart_3_18_bg,
		R.raw.clipart_3_24_bg
	};
	
	/**
	 * 24 rows of two floats each, the same count as clipart3Ids. Only row 1 ({-2, 0}) and row 6
	 * ({2, 1}) are non-zero; every other row is { 0, 0 }.
	 */
	public static final float[][] offsets = {
		{ 0, 0 },
		{ -2, 0 },
		{ 0, 0 },
		{ 0, 0 },
		{ 0, 0 },
		{ 0, 0 },
		{ 2, 1 },
		{ 0, 0 },
		{ 0, 0 },
		{ 0, 0 },
		{ 0, 0 },
		{ 0, 0 },
		{ 0, 0 },
		{ 0, 0 },
		{ 0, 0 },
		{ 0, 0 },
		{ 0, 0 },
		{ 0, 0 },
		{ 0, 0 },
		{ 0, 0 },
		{ 0, 0 },
		{ 0, 0 },
		{ 0, 0 },
		{ 0, 0 },
	};
	
	/**
	 * 36 raw ids in plain numeric order. Unlike secondaryIds, which interleaves shapes and
	 * backgrounds, this array is index-aligned with clipart1BgIds by number.
	 */
	public static final int[] clipart1Ids = {
		R.raw.clipart_1_1,
		R.raw.clipart_1_2,
		R.raw.clipart_1_3,
		R.raw.clipart_1_4,
		R.raw.clipart_1_5,
		R.raw.clipart_1_6,
		R.raw.clipart_1_7,
		R.raw.clipart_1_8,
		R.raw.clipart_1_9,
		R.raw.clipart_1_10,
		R.raw.clipart_1_11,
		R.raw.clipart_1_12,
		R.raw.clipart_1_13,
		R.raw.clipart_1_14,
		R.raw.clipart_1_15,
		R.raw.clipart_1_16,
		R.raw.clipart_1_17,
		R.raw.clipart_1_18,
		R.raw.clipart_1_19,
		R.raw.clipart_1_20,
		R.raw.clipart_1_21,
		R.raw.clipart_1_22,
		R.raw.clipart_1_23,
		R.raw.clipart_1_24,
		R.raw.clipart_1_25,
		R.raw.clipart_1_26,
		R.raw.clipart_1_27,
		R.raw.clipart_1_28,
		R.raw.clipart_1_29,
		R.raw.clipart_1_30,
		R.raw.clipart_1_31,
		R.raw.clipart_1_32,
		R.raw.clipart_1_33,
		R.raw.clipart_1_34,
		R.raw.clipart_1_35,
		R.raw.clipart_1_36
	};
	
	/**
	 * 36 _bg ids in the same numeric order as clipart1Ids, so index i here belongs to the same
	 * number as clipart1Ids[i].
	 */
	public static final int[] clipart1BgIds = {
		R.raw.clipart_1_1_bg,
		R.raw.clipart_1_2_bg,
		R.raw.clipart_1_3_bg,
		R.raw.clipart_1_4_bg,
		R.raw.clipart_1_5_bg,
		R.raw.clipart_1_6_bg,
		R.raw.clipart_1_7_bg,
		R.raw.clipart_1_8_bg,
		R.raw.clipart_1_9_bg,
		R.raw.clipart_1_10_bg,
		R.raw.clipart_1_11_bg,
		R.raw.clipart_1_12_bg,
		R.raw.clipart_1_13_bg,
		R.raw.clipart_1_14_bg,
		R.raw.clipart_1_15_bg,
		R.raw.clipart_1_16_bg,
		R.raw.clipart_1_17_bg,
		R.raw.clipart_1_18_bg,
		R.raw.clipart_1_19_bg,
		R.raw.clipart_1_20_bg,
		R.raw.clipart_1_21_bg,
		R.raw.clipart_1_22_bg,
		R.raw.clipart_1_23_bg,
		R.raw.clipart_1_24_bg,
		R.raw.clipart_1_25_bg,
		R.raw.clipart_1_26_bg,
		R.raw.clipart_1_27_bg,
		R.raw.clipart_1_28_bg,
		R.raw.clipart_1_29_bg,
		R.raw.clipart_1_30_bg,
		R.raw.clipart_1_31_bg,
		R.raw.clipart_1_32_bg,
		R.raw.clipart_1_33_bg,
		R.raw.clipart_1_34_bg,
		R.raw.clipart_1_35_bg,
		R.raw.clipart_1_36_bg
	};
	
	/**
	 * 16 raw ids in numeric order, index-aligned by number with clipart2BgIds.
	 */
	public static final int[] clipart2Ids = {
		R.raw.clipart_2_1,
		R.raw.clipart_2_2,
		R.raw.clipart_2_3,
		R.raw.clipart_2_4,
		R.raw.clipart_2_5,
		R.raw.clipart_2_6,
		R.raw.clipart_2_7,
		R.raw.clipart_2_8,
		R.raw.clipart_2_9,
		R.raw.clipart_2_10,
		R.raw.clipart_2_11,
		R.raw.clipart_2_12,
		R.raw.clipart_2_13,
		R.raw.clipart_2_14,
		R.raw.clipart_2_15,
		R.raw.clipart_2_16
	};
	
	/**
	 * 16 _bg ids in the same order as clipart2Ids.
	 */
	public static final int[] clipart2BgIds = {
		R.raw.clipart_2_1_bg,
		R.raw.clipart_2_2_bg,
		R.raw.clipart_2_3_bg,
		R.raw.clipart_2_4_bg,
		R.raw.clipart_2_5_bg,
		R.raw.clipart_2_6_bg,
		R.raw.clipart_2_7_bg,
		R.raw.clipart_2_8_bg,
		R.raw.clipart_2_9_bg,
		R.raw.clipart_2_10_bg,
		R.raw.clipart_2_11_bg,
		R.raw.clipart_2_12_bg,
		R.raw.clipart_2_13_bg,
		R.raw.clipart_2_14_bg,
		R.raw.clipart_2_15_bg,
		R.raw.clipart_2_16_bg
	};
	
	
	/**
	 * Returns the id stored beside resourceName in the table chosen by type. It returns 0 when the
	 * name is null or empty, when the name is not found, or when type is neither selector, and 0
	 * is never a valid Android resource id. The scan is linear and case-sensitive, and the first
	 * match wins. For example, findResourceId("pattern01", PRIMARY_CLIPART) matches index 0 and
	 * returns R.drawable.pattern_001, while the same name with SECONDARY_CLIPART returns 0.
	 */
	public static int findResourceId(String resourceName, byte type) {
		// Rejects null before equals is called on the table entries. An empty name is also
		// rejected early, since no table entry is empty.
		if ((resourceName == null) || (resourceName.length() <= 0))
			return 0;
		
		String[] names = null;
		int[] ids = null;
		
		// There is no default branch: an unknown type leaves names and ids null, and the check
		// below turns that into 0.
		switch (type) {
		case PRIMARY_CLIPART:
			names = primaryNames;
			ids = primaryIds;
			break;
		case SECONDARY_CLIPART:
			names = secondaryNames;
			ids = secondaryIds;
			break;
		}
		
		if ((ids == null) || (names == null))
			return 0;
		
		// The loop bound comes from names while the result is read from ids, so ids must be at
		// least as long as names.
		int count = names.length;
		for (int i = 0; i < count; i++) {
			// resourceName is already known to be non-null, and every table entry is a string
			// literal, so this comparison cannot throw.
			if (names[i].equals(resourceName)) {
				return ids[i];
			}
		}
		
		return 0;
	}

	/**
	 * Reverse of findResourceId: returns the name beside resourceId in the chosen table. It
	 * returns null when the id is not positive, when the id is absent from that table, or when
	 * type is unknown. The type must name the table the id belongs to: R.raw.clipart_1_1 resolves
	 * to "raw.clipart_1_1" only with SECONDARY_CLIPART. If an id appeared twice in a table, the
	 * name at its first position would be returned.
	 */
	public static String findResourceName(int resourceId, byte type) {
		// Android resource ids are positive, so zero and negative values return null without a
		// scan. This also maps the 0 that findResourceId gives for a miss straight back to null.
		if (resourceId <= 0)
			return null;
		
		String[] names = null;
		int[] ids = null;
		
		// As in findResourceId, an unknown type falls through with both arrays null, and the check
		// below returns null.
		switch (type) {
		case PRIMARY_CLIPART:
			names = primaryNames;
			ids = primaryIds;
			break;
		case SECONDARY_CLIPART:
			names = secondaryNames;
			ids = secondaryIds;
			break;
		}
		
		if ((ids == null) || (names == null))
			return null;
		
		// Here the bound comes from ids and names is read with the same index, so names must be at
		// least as long as ids. Keeping both arrays in each pair the same length satisfies this
		// method and findResourceId together.
		int count = ids.length;
		for (int i = 0; i < count; i++) {
			// Ids are compared as ints, so the first index whose value equals resourceId decides
			// the returned name.
			if (ids[i] == resourceId) {
				return names[i];
			}
		}
		
		return null;
	}
}
