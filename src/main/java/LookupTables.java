public interface LookupTables {
	
	int[] buttonIcons		= { 4, 4, 2, 2, 5 };
	int[] keyCodes		= initKeyCodes();
	int[] keyBits		= { 0x1, 0x2, 0x404, 0x8, 0x1010, 0x4020, 0x2040, 0x80, 0x900, 0x200, 
								0x400, 0x800, 0x1000, 0x2000, 0x4000, 0x8000, 0x10000 };
	
	int[][] keySequences		= {	
		{ 2, 1, 1, 16 },
	};
	
	// Key codes '0' to '9' followed by -1 to -7
	static int[] initKeyCodes() {
		int[] counts = { 1, 1, 2, 2, 2 };
		return new int[] { 0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, -1, -2, -3, -4, -5, -6, -7 };
	}

}
