/*
 * Maps an upper-case sub-characteristic key to the lower-case name of the characteristic group it
 * belongs to, through one static lookup that keeps no state. Eight groups are recognised, from
 * reusability to testability. Any other key yields null, so callers must check the result before
 * using it.
 */
package com.telroria.sonar.plugin.loader;

/**
 * Holds only constants and one static method, so it is used without creating an instance.
 */
public class SqaleToBuildInRuleTypeMapper {

	  /**
	   * Each constant's value is the same text as its name, so the case labels match exactly these
	   * upper-case keys; the group actually returned for a key is decided in getCharacteristic,
	   * not by the trailing notes.
	   */
	  private static final String MODULARITY = "MODULARITY";//reusability
	  private static final String TRANSPORTABILITY = "TRANSPORTABILITY";//reuseable

	  private static final String COMPILER_RELATED_PORTABILITY = "COMPILER_RELATED_PORTABILITY";//portable
	  private static final String HARDWARE_RELATED_PORTABILITY = "HARDWARE_RELATED_PORTABILITY";//portable
	  private static final String LANGUAGE_RELATED_PORTABILITY = "LANGUAGE_RELATED_PORTABILITY";//portable
	  private static final String OS_RELATED_PORTABILITY = "OS_RELATED_PORTABILITY";//portable
	  private static final String SOFTWARE_RELATED_PORTABILITY = "SOFTWARE_RELATED_PORTABILITY";//portable
	  private static final String TIME_ZONE_RELATED_PORTABILITY = "TIME_ZONE_RELATED_PORTABILITY";//portable

	  private static final String READABILITY = "READABILITY";//maintainability
	  private static final String UNDERSTANDABILITY = "UNDERSTANDABILITY";//maintainability

	  private static final String API_ABUSE = "API_ABUSE";//security

	  private static final String ERRORS = "ERRORS";//security
	  private static final String INPUT_VALIDATION_AND_REPRESENTATION = "INPUT_VALIDATION_AND_REPRESENTATION";//security
	  private static final String SECURITY_FEATURES = "SECURITY_FEATURES";//security

	  private static final String CPU_EFFICIENCY = "CPU_EFFICIENCY";//efficiency
	  private static final String MEMORY_EFFICIENCY = "MEMORY_EFFICIENCY";//efficiency
	  private static final String NETWORK_USE = "NETWORK_USE";//efficiency

	  private static final String ARCHITECTURE_CHANGEABILITY = "ARCHITECTURE_CHANGEABILITY";//changeability
	  private static final String DATA_CHANGEABILITY = "DATA_CHANGEABILITY";//changeability
	  private static final String LOGIC_CHANGEABILITY = "LOGIC_CHANGEABILITY";//changeability

	  private static final String ARCHITECTURE_RELIABILITY = "ARCHITECTURE_RELIABILITY";//reliability
	  private static final String DATA_RELIABILITY = "DATA_RELIABILITY";//reliability
	  private static final String EXCEPTION_HANDLING = "EXCEPTION_HANDLING";//reliability
	  private static final String FAULT_TOLERANCE = "FAULT_TOLERANCE";//reliability
	  private static final String INSTRUCTION_RELIABILITY = "INSTRUCTION_RELIABILITY";//reliability
	  private static final String LOGIC_RELIABILITY = "LOGIC_RELIABILITY";//reliability
	  private static final String RESOURCE_RELIABILITY = "RESOURCE_RELIABILITY";//reliability
	  private static final String SYNCHRONIZATION_RELIABILITY = "SYNCHRONIZATION_RELIABILITY";//reliability
	  /**
	   * UNIT_TESTS maps to reliability, not testability; only INTEGRATION_TESTABILITY and
	   * UNIT_TESTABILITY give testability.
	   */
	  private static final String UNIT_TESTS = "UNIT_TESTS";//reliability

	  private static final String INTEGRATION_TESTABILITY = "INTEGRATION_TESTABILITY";//testability
	  private static final String UNIT_TESTABILITY = "UNIT_TESTABILITY";//testability

	  /**
	   * Matching is exact and case-sensitive: "MODULARITY" gives "reusability", while "modularity"
	   * or an unlisted key falls to the default and gives null. A switch on a String calls
	   * hashCode on it, so a null argument throws NullPointerException instead of returning null.
	   */
	  public static String getCharacteristic(String subCharacteristic) {
		  String ret;
		  switch (subCharacteristic){
		  	// Stacked labels fall through to one shared assignment, so every key in a group
		  	// returns the same name; for example TRANSPORTABILITY also yields "reusability".
		  	case MODULARITY:
		  	case TRANSPORTABILITY:
		  		ret="reusability";
		  		break;
		  	case COMPILER_RELATED_PORTABILITY:
		  	case HARDWARE_RELATED_PORTABILITY:
		  	case LANGUAGE_RELATED_PORTABILITY:
		  	case OS_RELATED_PORTABILITY:
		  	case SOFTWARE_RELATED_PORTABILITY:
		  	case TIME_ZONE_RELATED_PORTABILITY:
		  		ret="portability";
		  		break;
		  	case READABILITY:
		  	case UNDERSTANDABILITY:
		  		ret="maintainability";
		  		break;
		  	case API_ABUSE:
		  	case ERRORS:
		  	case INPUT_VALIDATION_AND_REPRESENTATION:
		  	case SECURITY_FEATURES:
		  		ret="security";
		  		break;
		  	case CPU_EFFICIENCY:
		  	case MEMORY_EFFICIENCY:
		  	case NETWORK_USE:
		  		ret="efficiency";
		  		break;
		  	case ARCHITECTURE_CHANGEABILITY:
		  	case LOGIC_CHANGEABILITY:
		  	case DATA_CHANGEABILITY:
		  		ret="changeability";
		  		break;
		  	case ARCHITECTURE_RELIABILITY:
		  	case DATA_RELIABILITY:
		  	case EXCEPTION_HANDLING:
		  	case FAULT_TOLERANCE:
		  	case INSTRUCTION_RELIABILITY:
		  	case LOGIC_RELIABILITY:
		  	case RESOURCE_RELIABILITY:
		  	case SYNCHRONIZATION_RELIABILITY:
		  	case UNIT_TESTS:
		  		ret="reliability";
		  		break;
		  	case INTEGRATION_TESTABILITY:
		  	case UNIT_TESTABILITY:
		  		ret="testability";
		  		break;
		  	// Unknown keys return null rather than throwing, which leaves the decision to the
		  	// caller.
		  	default:
		  		ret=null;
		  }
		  
		return ret;
	  }


}
