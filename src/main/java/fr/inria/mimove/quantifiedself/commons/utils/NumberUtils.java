/*
 * Static float helpers: decimal rounding, ordering a string-to-float map by value, and parsing a
 * bracketed comma-separated string into floats.
 */
package fr.inria.mimove.quantifiedself.commons.utils;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class NumberUtils {

	/**
	 * round(3.14159f, 2): the factor is 100, 314.159 rounds to 314, giving 3.14; a negative place
	 * count truncates both factors to 0 and yields NaN.
	 */
	public static float round(float d, int decimalPlace) {
		float multiplicationValue = (int) Math.pow(10f, decimalPlace);
		float divisorValue = (int) Math.pow(10f, decimalPlace);
		return (float) Math.round(d * multiplicationValue) / divisorValue;
}

	/**
	 * Sorts ascending by value; equal values keep entry-set order because the sort is stable, and
	 * the LinkedHashMap preserves the result order.
	 */
	public static HashMap<String, Float> sortByValues(HashMap<String, Float> map) {
	List<Map.Entry<String, Float>> list = new LinkedList<Map.Entry<String, Float>>(map.entrySet());

	// Defined Custom Comparator here
	Collections.sort(list, new Comparator<Object>() {
		@SuppressWarnings("unchecked")
		@Override
		public int compare(Object o1, Object o2) {
			return ((Comparable<Float>) ((Map.Entry<String, Float>) (o1)).getValue()).compareTo(((Map.Entry<String, Float>) (o2)).getValue());
		}
	});

	// List to Map
	HashMap<String, Float> sortedHashMap = new LinkedHashMap<String, Float>();
	for (Map.Entry<String, Float> entry : list) {
		
		sortedHashMap.put(entry.getKey(), entry.getValue());
	}
	
	return sortedHashMap;
}
	
	public static float[] toFloatArray(String csv){
	  if(csv == null){
	    return new float[0];
	  }
	  // Every lowercase n is blanked too; "[1.5,\"2\",x]" splits into " 1.5", " 2 " and "x ",
	  // which parse to 1.5, 2.0 and 0 because parseFloat trims whitespace and failures become 0.
	  String[] stringArr = csv.replace('[',' ').replace(']',' ').replace('"',' ').replace('\n',' ').replace('n',' ').replace('\\',' ').split(",");
	  float[] floatArr = new float[stringArr.length];
	  int i=0;
	  for(String str: stringArr){

	    try{
	      floatArr[i] = Float.parseFloat(str);
	    } catch(Exception ex){
	      floatArr[i] = 0f;
	    }
	    i = i+1;
	  }
	  return floatArr;
	}
	
	/**
	 * Scales by 10^places and rounds half up: 1.236f with 2 places gives 123.6, then 124, then
	 * 1.24. For negatives the fraction is below 0.5, so -1.236f gives -1.23.
	 */
	public static float roundFloat(float value, int places) {
	     // The scale is at least 10, even for fewer than one place
	     int scaleInt = 10;
	     for(int i=1;i<places;i++){
	         scaleInt = scaleInt*10;
	     }
	     float pWr = scaleInt;
	     int temp = (int)(value*pWr);
	     float tempWr = value*pWr;
	     float tempDiff = tempWr - temp;

	     int tempRet =0;
	     if(tempDiff >= 0.5f){
	         tempRet = temp + 1 ;
	     }
	     else{
	         tempRet = temp;
	     }
	     return tempRet/pWr;

	 }
}
