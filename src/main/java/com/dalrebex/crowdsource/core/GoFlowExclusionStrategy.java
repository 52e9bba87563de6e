/*
 * Gson exclusion strategy that decides field by field what gets serialized, checking in a fixed
 * order: a field that shadows a same-named ancestor field is dropped, then @DoNotExpose, then
 * @DoExpose or @Expose, and only then the static modifier. No class is ever excluded. A static
 * field marked @Expose is therefore serialized.
 */
package com.dalrebex.crowdsource.core;

import com.dalrebex.crowdsource.data.DoExpose;
import com.dalrebex.crowdsource.data.DoNotExpose;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.annotations.Expose;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class GoFlowExclusionStrategy implements ExclusionStrategy 
{
	
	@Override
	public boolean shouldSkipClass(Class<?> clazz) 
	{

		return false;
		
	}

	@Override
	public boolean shouldSkipField(FieldAttributes f) 
	{
		// Example: if B extends A and both declare id, B's id is skipped and A's is kept, so Gson
		// does not meet two fields with one JSON name.
		String fieldName = f.getName() ;
		
		// Skip fields that are also declared in a superclass
		//
		if (isFieldInSuperclass(f.getDeclaringClass(), fieldName))
		      return true;

		// Consult @DoNotExpose	even if @Expose is set too!		    
		if (f.getAnnotation(DoNotExpose.class) != null)

			return true ;

		// Consult @DoExpose even if @Expose is set too!
		if (f.getAnnotation(DoExpose.class) != null)
			return false ;
		else if (f.getAnnotation(Expose.class) != null)
			return false ;
		
		
		// Skip static fields
		//
		if (f.hasModifier(Modifier.STATIC))
			return true ;
		else 
			return false ;

	}
	
	/**
	 * getDeclaredField only sees a class's own fields, so the ancestors are walked one by one
	 * until the superclass of Object, which is null.
	 */
	private boolean isFieldInSuperclass(Class<?> subclass, String fieldName) 
	{
		  Class<?> superclass = subclass.getSuperclass();
		  Field field;

		  while(superclass != null) 
		  {
		      field = getField(superclass, fieldName);
		      if (field != null)
		         return true;
		
		      superclass = superclass.getSuperclass();
		   }

		   return false;
	}

	private Field getField(Class<?> theClass, String fieldName) 
	{
		try 
		{
			return theClass.getDeclaredField(fieldName);
		} 
		catch (Exception e) 
		{
			return null;
		}
	}

    
}
