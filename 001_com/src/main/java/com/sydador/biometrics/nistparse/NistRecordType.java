/*
 * Enumerates record types 1 through 99 as TYPE_1 to TYPE_99, each carrying its number (ordinal
 * plus one) in boxed and string form. Static maps built once in the class initializer resolve a
 * number, or its decimal string, back to the constant; an unknown key raises INVALID_RECORD_TYPE.
 * imageTypes marks types 10 and 13 to 17 as image records.
 */
package com.sydador.biometrics.nistparse;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum NistRecordType {
    TYPE_1,
    TYPE_2,
    TYPE_3,
    TYPE_4,
    TYPE_5,
    TYPE_6,
    TYPE_7,
    TYPE_8,
    TYPE_9,
    TYPE_10,
    TYPE_11,
    TYPE_12,
    TYPE_13,
    TYPE_14,
    TYPE_15,
    TYPE_16,
    TYPE_17,
    TYPE_18,
    TYPE_19,
    TYPE_20,
    TYPE_21,
    TYPE_22,
    TYPE_23,
    TYPE_24,
    TYPE_25,
    TYPE_26,
    TYPE_27,
    TYPE_28,
    TYPE_29,
    TYPE_30,
    TYPE_31,
    TYPE_32,
    TYPE_33,
    TYPE_34,
    TYPE_35,
    TYPE_36,
    TYPE_37,
    TYPE_38,
    TYPE_39,
    TYPE_40,
    TYPE_41,
    TYPE_42,
    TYPE_43,
    TYPE_44,
    TYPE_45,
    TYPE_46,
    TYPE_47,
    TYPE_48,
    TYPE_49,
    TYPE_50,
    TYPE_51,
    TYPE_52,
    TYPE_53,
    TYPE_54,
    TYPE_55,
    TYPE_56,
    TYPE_57,
    TYPE_58,
    TYPE_59,
    TYPE_60,
    TYPE_61,
    TYPE_62,
    TYPE_63,
    TYPE_64,
    TYPE_65,
    TYPE_66,
    TYPE_67,
    TYPE_68,
    TYPE_69,
    TYPE_70,
    TYPE_71,
    TYPE_72,
    TYPE_73,
    TYPE_74,
    TYPE_75,
    TYPE_76,
    TYPE_77,
    TYPE_78,
    TYPE_79,
    TYPE_80,
    TYPE_81,
    TYPE_82,
    TYPE_83,
    TYPE_84,
    TYPE_85,
    TYPE_86,
    TYPE_87,
    TYPE_88,
    TYPE_89,
    TYPE_90,
    TYPE_91,
    TYPE_92,
    TYPE_93,
    TYPE_94,
    TYPE_95,
    TYPE_96,
    TYPE_97,
    TYPE_98,
    TYPE_99;
    
    // record type number (ordinal + 1)
    private final Integer typeInteger = Integer.valueOf(ordinal() + 1);
    /**
     * Decimal form of the number, for example "14" for TYPE_14; it also keys typesByName.
     */
    private final String typeString = typeInteger.toString();
    
    /**
     * Unboxes the cached Integer.
     */
    public int getTypeInt() {
        return typeInteger;
    }
    
    public Integer getTypeInteger() {
        return typeInteger;
    }
    
    public String getTypeString() {
        return typeString;
    }
    
    public boolean isImageType() {
        return imageTypes.contains(this);
    }
    
    /**
     * Any value outside 1..99, such as 0 or 100, finds no entry and throws.
     */
    public static NistRecordType lookupByRecordType( int recordType )
    throws NistParseException {
        NistRecordType result = typesByNumber.get(recordType);
        if (result == null) {
            throw new NistParseException( NistParseErrorCode.INVALID_RECORD_TYPE );
        }
        return result;
    }
    
    public static NistRecordType lookupByRecordType( Integer recordType )
    throws NistParseException {
        NistRecordType result = typesByNumber.get(recordType);
        if (result == null) {
            throw new NistParseException( NistParseErrorCode.INVALID_RECORD_TYPE );
        }
        return result;
    }
    
    /**
     * Keys are the decimal strings, so "14" finds TYPE_14, while "TYPE_14" or "014" throws.
     */
    public static NistRecordType lookupByRecordType( String recordType )
    throws NistParseException {
        NistRecordType result = typesByName.get(recordType);
        if (result == null) {
            throw new NistParseException( NistParseErrorCode.INVALID_RECORD_TYPE );
        }
        return result;
    }
    
    public static final EnumSet<NistRecordType> imageTypes = 
            EnumSet.of( TYPE_10, TYPE_13, TYPE_14, TYPE_15, TYPE_16, TYPE_17);

    private static final Map<Integer, NistRecordType> typesByNumber;
    private static final Map<String, NistRecordType> typesByName;
    
    static {
        // Enum static initializers run after all constants exist, so values() is complete here.
        // Each map gets exactly one entry per constant and is then wrapped as unmodifiable.
        Map<Integer, NistRecordType> numberMap = new HashMap<Integer, NistRecordType>(values().length);
        Map<String, NistRecordType> nameMap = new HashMap<String, NistRecordType>(values().length);
        
        for (NistRecordType r : values()) {
            numberMap.put(r.getTypeInteger(),  r);
            nameMap.put(r.getTypeInteger().toString(),  r);
        }
        typesByNumber = Collections.unmodifiableMap(numberMap);
        typesByName = Collections.unmodifiableMap(nameMap);
    }
}
