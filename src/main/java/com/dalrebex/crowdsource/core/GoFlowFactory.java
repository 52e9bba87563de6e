/*
 * Lazily obtains the manager by loading GoFlowManager by name and calling its static getSingleton
 * reflectively, then caches the result. Any reflective failure prints a stack trace and returns
 * null, and the cache stays empty so the next call tries again.
 */
package com.dalrebex.crowdsource.core;

import java.lang.reflect.Method;

public class GoFlowFactory
{
	static GoFlowInterface mgr = null ;
	
	public static GoFlowInterface getSingleton() 
	{
		try 
		{
			
			System.out.println("XXX PGR GoFlowInterface getSingleton 1") ;
			if (mgr == null)
			{
				
				System.out.println("XXX PGR GoFlowInterface getSingleton 2") ;
				
				Class <?> goflowManagerClass = Class.forName("com.dalrebex.crowdsource.core.GoFlowManager");
				
				
				System.out.println("XXX PGR GoFlowInterface getSingleton 3 "+goflowManagerClass) ;
				
				Method getSingletonMethod = goflowManagerClass.getDeclaredMethod("getSingleton");
				
				System.out.println("XXX PGR GoFlowInterface getSingleton 4 "+getSingletonMethod) ;
				
				// invoke(null) works because getSingleton is static and takes no arguments.
				mgr =  (GoFlowInterface) getSingletonMethod.invoke(null);
				System.out.println("XXX PGR GoFlowInterface getSingleton 5 "+mgr) ;
			}
			
			return mgr ;
		}
		
		catch (Exception e)
		{
			System.out.println("XXX PGR GoFlowInterface getSingleton 6") ;
			e.printStackTrace();
		}
		
		return null ;
	}

}
