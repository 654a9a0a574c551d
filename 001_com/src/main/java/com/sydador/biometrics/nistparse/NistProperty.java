package com.sydador.biometrics.nistparse;

/**
 * Properties known to the library, each with a key and an optional default value.
 */
public enum NistProperty {
	
	/**
	 * With no second argument, the default value is null.
	 */
	PRODUCT_ID("sydador.nistparse");
	
	/**
	 * The property key name.
	 */
	private String key;
	
	/**
	 * The default value for the property's value.
	 */
	private Object defaultValue;
	
	private NistProperty(String key) {
		this(key, null);
	}
	
	/**
	 * The default is stored as Object; callers must cast it themselves.
	 */
	private NistProperty(String key, Object defaultValue) {
		this.key = key;
		this.defaultValue = defaultValue;
	}

	public String getKey() {
		return key;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}
}
