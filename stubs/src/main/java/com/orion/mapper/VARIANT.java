/*
 * Stand-in for the mapping engine's value holder (see Mapper): only the fields SymphoniaConverter
 * reads. Types: 0 empty, 1 string, 2 int, 3 double, 4 boolean, 5 binary.
 */
package com.orion.mapper;

public class VARIANT {
    public int m_vType;
    public String m_sValue;
    public int m_iValue;
    public double m_dValue;
    public boolean m_blValue;
    public byte[] m_binValue;

    public VARIANT() {
    }

    public VARIANT(String value) {
        m_vType = 1;
        m_sValue = value;
    }

    public VARIANT(boolean value) {
        m_vType = 4;
        m_blValue = value;
    }
}
