/*
 * Models Java runtimes as bit masks: each constant holds a mask of release bits and a mask of
 * vendor bits, and its constructor derives a spec version string and a class file major version
 * from the release mask. Masks are compared with bitwise AND, so a constant with several bits set
 * acts as a wildcard that matches any constant sharing one of those bits. The chained Plus and
 * Minus predicates answer ordering questions by walking the exact single-release checks upward or
 * downward. getHostInfo reads the running VM's name and specification version once, maps them to
 * one vendor-and-release constant, and caches it in a static field for later calls.
 */
package valvirel.core.recompiler;

import drlvm.unsafe.Inaccessible;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.KeepClassMember;

/**
 * Constants come in three kinds. Wildcards (ANY, ANY_6_PLUS and the ANY_vendor ones) have several
 * release bits. ANY_N constants have one release and every vendor. Vendor_N constants have exactly
 * one of each, and getHostInfo only ever returns this last kind.
 */
@Inaccessible
public enum JREInfo {

	/**
	 * ORs every release bit from 4 through 19 with every vendor bit, so it shares bits with every
	 * other constant. Because more than one release bit is set, the constructor gives it spec
	 * version "unknown" and class version 0.
	 */
	ANY(Constants.JAVA_4 | Constants.JAVA_5 | Constants.JAVA_6 | Constants.JAVA_7 | Constants.JAVA_8 | Constants.JAVA_9 | Constants.JAVA_10 | Constants.JAVA_11
			| Constants.JAVA_12 | Constants.JAVA_13 | Constants.JAVA_14 | Constants.JAVA_15 | Constants.JAVA_16 | Constants.JAVA_17 | Constants.JAVA_18 | Constants.JAVA_19, Constants.ANY_JVM),
	ANY_4(Constants.JAVA_4, Constants.ANY_JVM),
	ANY_5(Constants.JAVA_5, Constants.ANY_JVM),
	ANY_6(Constants.JAVA_6, Constants.ANY_JVM),
	/**
	 * Clears the Java 4 and Java 5 bits from the full release mask, leaving bits 2 through 15,
	 * that is releases 6 to 19. It reads fields of ANY, ANY_4 and ANY_5 while being constructed,
	 * so it must stay declared after them.
	 */
	ANY_6_PLUS(ANY.compatibleVersions & (~(ANY_4.compatibleVersions | ANY_5.compatibleVersions)), Constants.ANY_JVM),
	ANY_7(Constants.JAVA_7, Constants.ANY_JVM),
	ANY_8(Constants.JAVA_8, Constants.ANY_JVM),
	ANY_9(Constants.JAVA_9, Constants.ANY_JVM),
	ANY_10(Constants.JAVA_10, Constants.ANY_JVM),
	ANY_11(Constants.JAVA_11, Constants.ANY_JVM),
	ANY_12(Constants.JAVA_12, Constants.ANY_JVM),
	ANY_13(Constants.JAVA_13, Constants.ANY_JVM),
	ANY_14(Constants.JAVA_14, Constants.ANY_JVM),
	ANY_15(Constants.JAVA_15, Constants.ANY_JVM),
	ANY_16(Constants.JAVA_16, Constants.ANY_JVM),
	ANY_17(Constants.JAVA_17, Constants.ANY_JVM),
	ANY_18(Constants.JAVA_18, Constants.ANY_JVM),
	ANY_19(Constants.JAVA_19, Constants.ANY_JVM),
	/**
	 * The vendor-wide constants reuse the full release mask of ANY, so isVersionCompatible is true
	 * against any constant with a release bit from 4 to 19.
	 */
	ANY_ORACLE(ANY.compatibleVersions, Constants.ORACLE_JVM),
	ANY_IBM(ANY.compatibleVersions, Constants.IBM_JVM),
	ANY_OPENJDK(ANY.compatibleVersions, Constants.OPENJDK_JVM),
	/**
	 * Limited to releases 4, 5 and 6, the same releases as the JRockit constants below and the
	 * only releases getHostInfo maps for a JRockit VM name.
	 */
	ANY_JROCKIT(ANY_4.compatibleVersions | ANY_5.compatibleVersions | ANY_6.compatibleVersions, Constants.JROCKIT_JVM),
	ANY_SAP(ANY.compatibleVersions, Constants.SAP_JVM),
	JROCKIT_4(Constants.JAVA_4, Constants.JROCKIT_JVM),
	JROCKIT_5(Constants.JAVA_5, Constants.JROCKIT_JVM),
	JROCKIT_6(Constants.JAVA_6, Constants.JROCKIT_JVM),
	ORACLE_4(Constants.JAVA_4, Constants.ORACLE_JVM),
	ORACLE_5(Constants.JAVA_5, Constants.ORACLE_JVM),
	ORACLE_6(Constants.JAVA_6, Constants.ORACLE_JVM),
	ORACLE_7(Constants.JAVA_7, Constants.ORACLE_JVM),
	ORACLE_8(Constants.JAVA_8, Constants.ORACLE_JVM),
	ORACLE_9(Constants.JAVA_9, Constants.ORACLE_JVM),
	ORACLE_10(Constants.JAVA_10, Constants.ORACLE_JVM),
	ORACLE_11(Constants.JAVA_11, Constants.ORACLE_JVM),
	ORACLE_12(Constants.JAVA_12, Constants.ORACLE_JVM),
	ORACLE_13(Constants.JAVA_13, Constants.ORACLE_JVM),
	ORACLE_14(Constants.JAVA_14, Constants.ORACLE_JVM),
	ORACLE_15(Constants.JAVA_15, Constants.ORACLE_JVM),
	ORACLE_16(Constants.JAVA_16, Constants.ORACLE_JVM),
	ORACLE_17(Constants.JAVA_17, Constants.ORACLE_JVM),
	ORACLE_18(Constants.JAVA_18, Constants.ORACLE_JVM),
	ORACLE_19(Constants.JAVA_19, Constants.ORACLE_JVM),
	IBM_4(Constants.JAVA_4, Constants.IBM_JVM),
	IBM_5(Constants.JAVA_5, Constants.IBM_JVM),
	IBM_6(Constants.JAVA_6, Constants.IBM_JVM),
	IBM_7(Constants.JAVA_7, Constants.IBM_JVM),
	IBM_8(Constants.JAVA_8, Constants.IBM_JVM),
	IBM_9(Constants.JAVA_9, Constants.IBM_JVM),
	IBM_10(Constants.JAVA_10, Constants.IBM_JVM),
	IBM_11(Constants.JAVA_11, Constants.IBM_JVM),
	IBM_12(Constants.JAVA_12, Constants.IBM_JVM),
	IBM_13(Constants.JAVA_13, Constants.IBM_JVM),
	IBM_14(Constants.JAVA_14, Constants.IBM_JVM),
	IBM_15(Constants.JAVA_15, Constants.IBM_JVM),
	IBM_16(Constants.JAVA_16, Constants.IBM_JVM),
	IBM_17(Constants.JAVA_17, Constants.IBM_JVM),
	IBM_18(Constants.JAVA_18, Constants.IBM_JVM),
	IBM_19(Constants.JAVA_19, Constants.IBM_JVM),
	OPENJDK_6(Constants.JAVA_6, Constants.OPENJDK_JVM),
	OPENJDK_7(Constants.JAVA_7, Constants.OPENJDK_JVM),
	OPENJDK_8(Constants.JAVA_8, Constants.OPENJDK_JVM),
	OPENJDK_9(Constants.JAVA_9, Constants.OPENJDK_JVM),
	OPENJDK_10(Constants.JAVA_10, Constants.OPENJDK_JVM),
	OPENJDK_11(Constants.JAVA_11, Constants.OPENJDK_JVM),
	OPENJDK_12(Constants.JAVA_12, Constants.OPENJDK_JVM),
	OPENJDK_13(Constants.JAVA_13, Constants.OPENJDK_JVM),
	OPENJDK_14(Constants.JAVA_14, Constants.OPENJDK_JVM),
	OPENJDK_15(Constants.JAVA_15, Constants.OPENJDK_JVM),
	OPENJDK_16(Constants.JAVA_16, Constants.OPENJDK_JVM),
	OPENJDK_17(Constants.JAVA_17, Constants.OPENJDK_JVM),
	OPENJDK_18(Constants.JAVA_18, Constants.OPENJDK_JVM),
	OPENJDK_19(Constants.JAVA_19, Constants.OPENJDK_JVM),
	SAP_4(Constants.JAVA_4, Constants.SAP_JVM),
	SAP_5(Constants.JAVA_5, Constants.SAP_JVM),
	SAP_6(Constants.JAVA_6, Constants.SAP_JVM),
	SAP_7(Constants.JAVA_7, Constants.SAP_JVM),
	SAP_8(Constants.JAVA_8, Constants.SAP_JVM),
	SAP_9(Constants.JAVA_9, Constants.SAP_JVM),
	SAP_10(Constants.JAVA_10, Constants.SAP_JVM),
	SAP_11(Constants.JAVA_11, Constants.SAP_JVM),
	SAP_12(Constants.JAVA_12, Constants.SAP_JVM),
	SAP_13(Constants.JAVA_13, Constants.SAP_JVM),
	SAP_14(Constants.JAVA_14, Constants.SAP_JVM),
	SAP_15(Constants.JAVA_15, Constants.SAP_JVM),
	SAP_16(Constants.JAVA_16, Constants.SAP_JVM),
	SAP_17(Constants.JAVA_17, Constants.SAP_JVM),
	SAP_18(Constants.JAVA_18, Constants.SAP_JVM),
	SAP_19(Constants.JAVA_19, Constants.SAP_JVM);
	
	
	/**
	 * Release bit set using Constants bits 0 to 15: one bit for the ANY_N and vendor_N constants,
	 * several for wildcards.
	 */
	private final int compatibleVersions;
	/**
	 * Vendor bit set using Constants bits 16 to 20; ANY and the ANY_N constants carry ANY_JVM.
	 */
	private final int compatibleJVMs;
	/**
	 * Release label in the form the specification property uses: "1.x" for 4 to 8, the bare number
	 * from 9, and "unknown" for multi-release masks.
	 */
	private final String specVersion;
	/**
	 * Class file major version for the single release, or 0 when the mask holds several releases.
	 */
	private final int majorClassVersion;

	
	/**
	 * Release bits occupy positions 0 to 15 and vendor bits positions 16 to 20, so a release mask
	 * and a vendor mask never share a bit value.
	 */
	private static final class Constants {
		
		// Versions
		static final int JAVA_4					= 1 << 0;
		static final int JAVA_5					= 1 << 1;
		static final int JAVA_6					= 1 << 2;
		static final int JAVA_7					= 1 << 3;
		static final int JAVA_8					= 1 << 4;
		static final int JAVA_9					= 1 << 5;
		static final int JAVA_10				= 1 << 6;
		static final int JAVA_11				= 1 << 7;
		static final int JAVA_12				= 1 << 8;
		static final int JAVA_13				= 1 << 9;
		static final int JAVA_14				= 1 << 10;
		static final int JAVA_15				= 1 << 11;
		static final int JAVA_16				= 1 << 12;
		static final int JAVA_17				= 1 << 13;
		static final int JAVA_18				= 1 << 14;
		static final int JAVA_19				= 1 << 15;
		
		// JVMs
		static final int ORACLE_JVM				= 1 << 16;
		static final int IBM_JVM				= 1 << 17;
		static final int OPENJDK_JVM			= 1 << 18;
		static final int JROCKIT_JVM			= 1 << 19;
		static final int SAP_JVM				= 1 << 20;
		

		/**
		 * Union of all five vendor bits, so ANY and the ANY_N constants pass the shared-vendor
		 * test in isCompatible against any vendor.
		 */
		static final int ANY_JVM				= ORACLE_JVM | IBM_JVM | OPENJDK_JVM | JROCKIT_JVM | SAP_JVM;
	}


	//------------------------------------------------------------------------------------------------------------------


	private JREInfo(int compatibleVersions, int compatibleJVMs) {
		// compatibleVersions must be assigned before the chain below, because every isJavaN call
		// reads it.
		this.compatibleVersions = compatibleVersions;
		this.compatibleJVMs = compatibleJVMs;

		// Each isJavaN test needs the mask to equal one release bit exactly, so at most one branch
		// matches. A mask with several bits falls through to the last branch.
		if (isJava4()) {
			this.specVersion = "1.4";
			// Major versions go up by one per release: 0x30 (48) for 1.4 up to 0x3F (63) for 19.
			this.majorClassVersion = 0x30;
		}
		else if (isJava5()) {
			this.specVersion = "1.5";
			this.majorClassVersion = 0x31;
		}
		else if (isJava6()) {
			this.specVersion = "1.6";
			this.majorClassVersion = 0x32;
		}
		else if (isJava7()) {
			this.specVersion = "1.7";
			this.majorClassVersion = 0x33;
		}
		else if (isJava8()) {
			this.specVersion = "1.8";
			this.majorClassVersion = 0x34;
		}
		else if (isJava9()) {
			// From release 9 the label drops the "1." prefix, the same spelling getJvmVersion
			// accepts from java.specification.version.
			this.specVersion = "9";
			this.majorClassVersion = 0x35;
		}
		else if (isJava10()) {
			this.specVersion = "10";
			this.majorClassVersion = 0x36;
		}
		else if (isJava11()) {
			this.specVersion = "11";
			this.majorClassVersion = 0x37;
		}
		else if (isJava12()) {
			this.specVersion = "12";
			this.majorClassVersion = 0x38;
		}
		else if (isJava13()) {
			this.specVersion = "13";
			this.majorClassVersion = 0x39;
		}
		else if (isJava14()) {
			this.specVersion = "14";
			this.majorClassVersion = 0x3A;
		}
		else if (isJava15()) {
			this.specVersion = "15";
			this.majorClassVersion = 0x3B;
		}
		else if (isJava16()) {
			this.specVersion = "16";
			this.majorClassVersion = 0x3C;
		}
		else if (isJava17()) {
			this.specVersion = "17";
			this.majorClassVersion = 0x3D;
		}
		else if (isJava18()) {
			this.specVersion = "18";
			this.majorClassVersion = 0x3E;
		}
		else if (isJava19()) {
			this.specVersion = "19";
			this.majorClassVersion = 0x3F;
		}
		else {
			// Reached by ANY, ANY_6_PLUS and the five vendor-wide constants, whose masks hold
			// several release bits.
			this.specVersion = "unknown";
			this.majorClassVersion = 0;
		}
	}


	public int getMajorClassVersion() { return majorClassVersion; }

	/**
	 * True when the two release masks share at least one bit. For example, ANY_6_PLUS against
	 * ORACLE_8 shares the Java 8 bit and gives true, while ANY_6_PLUS against ORACLE_5 gives
	 * false.
	 */
	public boolean isVersionCompatible(JREInfo target) {
		return (compatibleVersions & target.compatibleVersions) != 0;
	}

	/**
	 * Resolves the name with Enum.valueOf, so the string must match a constant name exactly, such
	 * as "ORACLE_8". An unknown name throws IllegalArgumentException and null throws
	 * NullPointerException.
	 */
	public boolean isCompatible(String target) {
		return isCompatible(Enum.valueOf(JREInfo.class, target));
	}

	/**
	 * Needs shared release bits, then either a shared vendor bit or an Oracle side paired with
	 * IBM, SAP or OpenJDK, where each side may come from either constant. ORACLE_8 against
	 * OPENJDK_8 shares JAVA_8 and has no shared vendor bit, but passes through the OpenJDK-Oracle
	 * pair. JROCKIT_6 against ORACLE_6 fails because JRockit is in no pair, and IBM_8 against
	 * SAP_8 fails because neither side is Oracle.
	 */
	public boolean isCompatible(JREInfo target) {
		return isVersionCompatible(target)
				&& ((compatibleJVMs & target.compatibleJVMs) != 0 ||
						(
								(isIBM() || target.isIBM()) && (isOracle() || target.isOracle()) ||
								(isSAP() || target.isSAP()) && (isOracle() || target.isOracle()) ||
								(isOpenJDK() || target.isOpenJDK()) && (isOracle() || target.isOracle())
						)
				);
	}

	public String getSpecVersion() { return specVersion; }

	/**
	 * Uses exact equality, not a bit test, so wildcards such as ANY or ANY_6_PLUS answer false to
	 * every single-release check even though their masks include that release.
	 */
	public boolean isJava4() { return compatibleVersions == Constants.JAVA_4; }

	public boolean isJava5() { return compatibleVersions == Constants.JAVA_5; }

	public boolean isJava6() { return compatibleVersions == Constants.JAVA_6; }

	public boolean isJava7() { return compatibleVersions == Constants.JAVA_7; }

	public boolean isJava8() { return compatibleVersions == Constants.JAVA_8; }

	public boolean isJava9() { return compatibleVersions == Constants.JAVA_9; }

	public boolean isJava10() { return compatibleVersions == Constants.JAVA_10; }

	public boolean isJava11() { return compatibleVersions == Constants.JAVA_11; }

	public boolean isJava12() { return compatibleVersions == Constants.JAVA_12; }

	public boolean isJava13() { return compatibleVersions == Constants.JAVA_13; }

	public boolean isJava14() { return compatibleVersions == Constants.JAVA_14; }

	public boolean isJava15() { return compatibleVersions == Constants.JAVA_15; }

	public boolean isJava16() { return compatibleVersions == Constants.JAVA_16; }

	public boolean isJava17() { return compatibleVersions == Constants.JAVA_17; }

	public boolean isJava18() { return compatibleVersions == Constants.JAVA_18; }

	public boolean isJava19() { return compatibleVersions == Constants.JAVA_19; }

	/**
	 * Each Plus check tests its own release and then delegates to the next higher one, ending at
	 * isJava19Plus. For ORACLE_11, isJava8Plus fails at 8, 9 and 10 and succeeds at 11. Because
	 * the chain rests on exact tests, wildcards answer false.
	 */
	public boolean isJava4Plus() {
		return isJava4()
							|| isJava5Plus();
	}

	/**
	 * Bottom of the Minus chain: Java 4 is the lowest release modelled, so no lower check follows.
	 */
	public boolean isJava4Minus() {
		return isJava4();
	}

	@KeepClassMember
	public boolean isJava5Plus() {
		return isJava5()
							|| isJava6Plus();
	}

	/**
	 * Each Minus check tests its own release and then delegates to the next lower one, ending at
	 * isJava4Minus. For IBM_6, isJava5Minus tests 5 and then 4 and returns false.
	 */
	public boolean isJava5Minus() {
		return isJava5()
							|| isJava4Minus();
	}

	public boolean isJava6Plus() {
		return isJava6()
							|| isJava7Plus();
	}

	public boolean isJava6Minus() {
		return isJava6()
							|| isJava5Minus();
	}

	public boolean isJava7Plus() {
		return isJava7()
							|| isJava8Plus();
	}

	public boolean isJava7Minus() {
		return isJava7()
							|| isJava6Minus();
	}

	public boolean isJava8Plus() {
		return isJava8()
							|| isJava9Plus();
	}

	public boolean isJava8Minus() {
		return isJava8()
							|| isJava7Minus();
	}

	public boolean isJava9Plus() {
		return isJava9()
							|| isJava10Plus();
	}

	public boolean isJava9Minus() {
		return isJava9()
							|| isJava8Minus();
	}

	public boolean isJava10Plus() {
		return isJava10()
							|| isJava11Plus();
	}

	public boolean isJava10Minus() {
		return isJava10()
							|| isJava9Minus();
	}

	public boolean isJava11Plus() {
		return isJava11()
							|| isJava12Plus();
	}

	public boolean isJava11Minus() {
		return isJava11()
							|| isJava10Minus();
	}

	public boolean isJava12Plus() {
		return isJava12()
							|| isJava13Plus();
	}

	public boolean isJava12Minus() {
		return isJava12()
							|| isJava11Minus();
	}

	public boolean isJava13Plus() {
		return isJava13()
							|| isJava14Plus();
	}

	public boolean isJava13Minus() {
		return isJava13()
							|| isJava12Minus();
	}

	public boolean isJava14Plus() {
		return isJava14()
							|| isJava15Plus();
	}

	public boolean isJava14Minus() {
		return isJava14()
							|| isJava13Minus();
	}

	public boolean isJava15Plus() {
		return isJava15()
							|| isJava16Plus();
	}

	public boolean isJava15Minus() {
		return isJava15()
							|| isJava14Minus();
	}

	public boolean isJava16Plus() {
		return isJava16()
							|| isJava17Plus();
	}

	public boolean isJava16Minus() {
		return isJava16()
							|| isJava15Minus();
	}

	public boolean isJava17Plus() {
		return isJava17()
							|| isJava18Plus();
	}

	public boolean isJava17Minus() {
		return isJava17()
							|| isJava16Minus();
	}

	public boolean isJava18Plus() {
		return isJava18()
							|| isJava19Plus();
	}

	public boolean isJava18Minus() {
		return isJava18()
							|| isJava17Minus();
	}

	/**
	 * Top of the Plus chain, since no release above 19 is modelled.
	 */
	public boolean isJava19Plus() {
		return isJava19();
	}

	/**
	 * Walks down through every lower release, so it is true for every single-release constant and
	 * false only for the multi-release wildcards.
	 */
	public boolean isJava19Minus() {
		return isJava19()
							|| isJava18Minus();
	}

	/**
	 * Vendor tests use bitwise AND, unlike the exact release tests, so ANY and the ANY_N constants
	 * answer true for every vendor.
	 */
	public boolean isOracle() { return (compatibleJVMs & Constants.ORACLE_JVM) != 0; }

	public boolean isIBM() { return (compatibleJVMs & Constants.IBM_JVM) != 0; }

	public boolean isOpenJDK() { return (compatibleJVMs & Constants.OPENJDK_JVM) != 0; }

	public boolean isJRockit() { return (compatibleJVMs & Constants.JROCKIT_JVM) != 0; }

	public boolean isSAP() { return (compatibleJVMs & Constants.SAP_JVM) != 0; }


	//------------------------------------------------------------------------------------------------------------------


	private static JREInfo hostInfo;


	/**
	 * Detection runs only while the static hostInfo is null. Once a constant is found it is
	 * cached, and later calls return it without reading system properties again. The VM name is
	 * matched by substring in the order JRockit, HotSpot, IBM J9, OpenJDK, SAP, so a name
	 * containing two of these goes to the earlier branch.
	 */
	@SuppressWarnings("UsagesOfObsoleteApi")
	public static JREInfo getHostInfo() {
		if (hostInfo == null) {
			int jvmVersion = getJvmVersion();
			// A missing property yields "<unknown>", which matches no vendor branch and leads to
			// the exception below.
			String vmName = System.getProperty("java.vm.name", "<unknown>");

			//
			// JRockit JVM.
			//
			if (vmName.contains("JRockit")) {
				// Inside a vendor branch, a version with no constant for that vendor leaves
				// hostInfo null. For example, an OpenJDK name with specification "1.5" gives 5,
				// which the OpenJDK branch does not map.
				if (jvmVersion == 4) hostInfo = JREInfo.JROCKIT_4;
				else if (jvmVersion == 5) hostInfo = JREInfo.JROCKIT_5;
				else if (jvmVersion == 6) hostInfo = JREInfo.JROCKIT_6;
			}

			//
			// Oracle JVM.
			//
			else if (vmName.contains("HotSpot")) {
				// VM names containing HotSpot map to the ORACLE constants.
				if (jvmVersion == 5) hostInfo = JREInfo.ORACLE_5;
				else if (jvmVersion == 6) hostInfo = JREInfo.ORACLE_6;
				else if (jvmVersion == 7) hostInfo = JREInfo.ORACLE_7;
				else if (jvmVersion == 8) hostInfo = JREInfo.ORACLE_8;
				else if (jvmVersion == 9) hostInfo = JREInfo.ORACLE_9;
				else if (jvmVersion == 10) hostInfo = JREInfo.ORACLE_10;
				else if (jvmVersion == 11) hostInfo = JREInfo.ORACLE_11;
				else if (jvmVersion == 12) hostInfo = JREInfo.ORACLE_12;
				else if (jvmVersion == 13) hostInfo = JREInfo.ORACLE_13;
				else if (jvmVersion == 14) hostInfo = JREInfo.ORACLE_14;
				else if (jvmVersion == 15) hostInfo = JREInfo.ORACLE_15;
				else if (jvmVersion == 16) hostInfo = JREInfo.ORACLE_16;
				else if (jvmVersion == 17) hostInfo = JREInfo.ORACLE_17;
				else if (jvmVersion == 18) hostInfo = JREInfo.ORACLE_18;
				else if (jvmVersion == 19) hostInfo = JREInfo.ORACLE_19;
			}

			//
			// IBM JVM.
			//
			else if (vmName.contains("IBM J9")) {
				if (jvmVersion == 5) hostInfo = JREInfo.IBM_5;
				else if (jvmVersion == 6) hostInfo = JREInfo.IBM_6;
				else if (jvmVersion == 7) hostInfo = JREInfo.IBM_7;
				else if (jvmVersion == 8) hostInfo = JREInfo.IBM_8;
				else if (jvmVersion == 9) hostInfo = JREInfo.IBM_9;
				else if (jvmVersion == 10) hostInfo = JREInfo.IBM_10;
				else if (jvmVersion == 11) hostInfo = JREInfo.IBM_11;
				else if (jvmVersion == 12) hostInfo = JREInfo.IBM_12;
				else if (jvmVersion == 13) hostInfo = JREInfo.IBM_13;
				else if (jvmVersion == 14) hostInfo = JREInfo.IBM_14;
				else if (jvmVersion == 15) hostInfo = JREInfo.IBM_15;
				else if (jvmVersion == 16) hostInfo = JREInfo.IBM_16;
				else if (jvmVersion == 17) hostInfo = JREInfo.IBM_17;
				else if (jvmVersion == 18) hostInfo = JREInfo.IBM_18;
				else if (jvmVersion == 19) hostInfo = JREInfo.IBM_19;
			}

			//
			// OpenJDK JVM.
			//
			else if (vmName.contains("OpenJDK")) {
				if (jvmVersion == 6) hostInfo = JREInfo.OPENJDK_6;
				else if (jvmVersion == 7) hostInfo = JREInfo.OPENJDK_7;
				else if (jvmVersion == 8) hostInfo = JREInfo.OPENJDK_8;
				else if (jvmVersion == 9) hostInfo = JREInfo.OPENJDK_9;
				else if (jvmVersion == 10) hostInfo = JREInfo.OPENJDK_10;
				else if (jvmVersion == 11) hostInfo = JREInfo.OPENJDK_11;
				else if (jvmVersion == 12) hostInfo = JREInfo.OPENJDK_12;
				else if (jvmVersion == 13) hostInfo = JREInfo.OPENJDK_13;
				else if (jvmVersion == 14) hostInfo = JREInfo.OPENJDK_14;
				else if (jvmVersion == 15) hostInfo = JREInfo.OPENJDK_15;
				else if (jvmVersion == 16) hostInfo = JREInfo.OPENJDK_16;
				else if (jvmVersion == 17) hostInfo = JREInfo.OPENJDK_17;
				else if (jvmVersion == 18) hostInfo = JREInfo.OPENJDK_18;
				else if (jvmVersion == 19) hostInfo = JREInfo.OPENJDK_19;
			}

			//
			// SAP JVM.
			//
			else if (vmName.contains("SAP")) {
				if (jvmVersion == 5) hostInfo = JREInfo.SAP_5;
				else if (jvmVersion == 6) hostInfo = JREInfo.SAP_6;
				else if (jvmVersion == 7) hostInfo = JREInfo.SAP_7;
				else if (jvmVersion == 8) hostInfo = JREInfo.SAP_8;
				else if (jvmVersion == 9) hostInfo = JREInfo.SAP_9;
				else if (jvmVersion == 10) hostInfo = JREInfo.SAP_10;
				else if (jvmVersion == 11) hostInfo = JREInfo.SAP_11;
				else if (jvmVersion == 12) hostInfo = JREInfo.SAP_12;
				else if (jvmVersion == 13) hostInfo = JREInfo.SAP_13;
				else if (jvmVersion == 14) hostInfo = JREInfo.SAP_14;
				else if (jvmVersion == 15) hostInfo = JREInfo.SAP_15;
				else if (jvmVersion == 16) hostInfo = JREInfo.SAP_16;
				else if (jvmVersion == 17) hostInfo = JREInfo.SAP_17;
				else if (jvmVersion == 18) hostInfo = JREInfo.SAP_18;
				else if (jvmVersion == 19) hostInfo = JREInfo.SAP_19;
			}

			// Reached with null when neither vendor and version pair was recognised, including the
			// -1 that getJvmVersion can return. Nothing is cached in that case, so a later call
			// repeats the detection.
			if (hostInfo == null) {
				// Reports through the self-test hook and then throws in every case, so this method
				// never returns null to a caller.
				BuiltInSelfTest.ENVIRONMENT.failIfEnabled("Unknown JVM '" + vmName + "'");
				throw new UnsupportedOperationException("Unknown JVM '" + vmName + "'");
			}
		}

		return hostInfo;
	}


	/**
	 * Turns java.specification.version into the release number that getHostInfo compares. "1.5" to
	 * "1.8" drop the "1." prefix, "9" to "19" are matched as written, and anything else gives -1,
	 * so only 5 to 19 or -1 are produced.
	 */
	private static int getJvmVersion() {
		String jvmVersion = System.getProperty("java.specification.version", "<unknown>");

		if (jvmVersion.equals("1.5")) return 5;
		else if (jvmVersion.equals("1.6")) return 6;
		else if (jvmVersion.equals("1.7")) return 7;
		else if (jvmVersion.equals("1.8")) return 8;
		else if (jvmVersion.equals("1.9") || jvmVersion.equals("9")) return 9;
		else if (jvmVersion.equals("10")) return 10;
		else if (jvmVersion.equals("11")) return 11;
		else if (jvmVersion.equals("12")) return 12;
		else if (jvmVersion.equals("13")) return 13;
		else if (jvmVersion.equals("14")) return 14;
		else if (jvmVersion.equals("15")) return 15;
		else if (jvmVersion.equals("16")) return 16;
		else if (jvmVersion.equals("17")) return 17;
		else if (jvmVersion.equals("18")) return 18;
		else if (jvmVersion.equals("19")) return 19;

		// Any value not listed above, such as "20" or the "<unknown>" default, reaches this point.
		BuiltInSelfTest.ENVIRONMENT.failIfEnabled("Unknown JVM version '" + jvmVersion + "'");

		// -1 matches no vendor branch in getHostInfo, which then throws.
		return -1;
	}
}
