/*
 * JUnit test case whose setUp and two test methods have empty bodies, so they check nothing.
 */
package com.pelnono.programs.music;

import junit.framework.TestCase;

public class MP3SongTest extends TestCase
{
	public MP3SongTest(java.lang.String testName)
	{
		super(testName);
	}

	protected void setUp() throws Exception {}

	public void testEmptyPage() 
	{
	
	}
	
	public void testPageConstructors()throws Exception
	{
	}
}
