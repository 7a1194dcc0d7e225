/*
 * Returns a fixed license string for an exact package name: null or the base package gets one
 * string, the base package plus ".mag1" through ".mag14" each get their own, and any other name
 * gets null. Stateless, so call order does not matter.
 */
package com.telletro.licenses;

public class License {
	
	/**
	 * Every suffix compared below is appended to this prefix, so changing it changes all fifteen
	 * matches.
	 */
	private static final String basePackage = "com.garmerio.ukipmedia";

	public static String getLicenseForPackage(String packageName) {
		
		// The null check runs before equals, so equals is never called on null.
		if (packageName == null || packageName.equals(basePackage) ){
			return "LICENSE_KEY_BASE_PLACEHOLDER";
		}
		
		// Matching is exact and case-sensitive, so ".mag1" does not also match ".mag10".
		if (packageName.equals(basePackage+".mag1") ){
			return "LICENSE_KEY_MAG1_PLACEHOLDER";
		}
		
		if (packageName.equals(basePackage+".mag2") ){
			return "LICENSE_KEY_MAG2_PLACEHOLDER";
		}
		
		if (packageName.equals(basePackage+".mag3") ){
			return "LICENSE_KEY_MAG3_PLACEHOLDER";
		}
		
		if (packageName.equals(basePackage+".mag4") ){
			return "LICENSE_KEY_MAG4_PLACEHOLDER";
		}
		
		if (packageName.equals(basePackage+".mag5") ){
			return "LICENSE_KEY_MAG5_PLACEHOLDER";
		}
		
		if (packageName.equals(basePackage+".mag6") ){
			return "LICENSE_KEY_MAG6_PLACEHOLDER";
		}
		
		if (packageName.equals(basePackage+".mag7") ){
			return "LICENSE_KEY_MAG7_PLACEHOLDER";
		}
		
		if (packageName.equals(basePackage+".mag8") ){
			return "LICENSE_KEY_MAG8_PLACEHOLDER";
		}
		
		if (packageName.equals(basePackage+".mag9") ){
			return "LICENSE_KEY_MAG9_PLACEHOLDER";
		}
		
		if (packageName.equals(basePackage+".mag10") ){
			return "LICENSE_KEY_MAG10_PLACEHOLDER";
		}
		
		if (packageName.equals(basePackage+".mag11") ){
			return "LICENSE_KEY_MAG11_PLACEHOLDER";
		}
		
		if (packageName.equals(basePackage+".mag12") ){
			return "LICENSE_KEY_MAG12_PLACEHOLDER";
		}
		
		if (packageName.equals(basePackage+".mag13") ){
			return "LICENSE_KEY_MAG13_PLACEHOLDER";
		}
		
		if (packageName.equals(basePackage+".mag14") ){
			return "LICENSE_KEY_MAG14_PLACEHOLDER";
		}
		
		// Callers must handle null, returned for names such as ".mag15".
		return null;
	}
}
