/*
 * A value plus its type; GetRealValue resolves it: relative adds the max, percent scales it with
 * integer division (50 of 300 gives 150), auto returns the fallback, and any other type returns
 * the raw value.
 */
package com.valdedex.webcore.css;

public class THcLength {
	public int GetRealValue(int aMaxValue,int aAutoValue){
		int val;
		if (m_valuetype == ELenVTRelative){
			val = m_value + aMaxValue;
		}else if (m_valuetype == ELenVTPercent){
			val = m_value * aMaxValue / 100;
		}
		else if (m_valuetype == ELenVTAuto){
			val = aAutoValue;
		}
		else{
			val = m_value;
		}
		return val;
	}

	public THcLength() {

	}
	
	public final static int ELenVTAbsolute =0;
	public final static int ELenVTRelative = 1;
	public final static int ELenVTPercent=2;
	public final static int ELenVTAuto = 3;
	
	public int m_valuetype;
	public int  m_value;
}
