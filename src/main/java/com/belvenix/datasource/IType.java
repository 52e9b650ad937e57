package com.belvenix.datasource;

/**
 * A type values are converted to and checked against: a {@link SimpleType} for plain values,
 * a DataSource for records.
 */
public interface IType {

    /** The value converted to this type; problems are added to the context's errors. */
    public Object create(Object value, ValidationContext context) throws Exception;

    /**
     * The name the type is known by, as types are looked up by name.
     */
    public String getName();
}
