/*
 * Holds one disabled app's display label and package name, which Quarantine.update writes as a
 * single "Name;PackageName" line.
 */
package com.fenroza.aqlib;

/* -------------------------------------------------------------------------- */
public class QuarantineEntry
{
	/* ---------------------------------------------------------------------- */
	QuarantineEntry( String _Name, String _PackageName )
	{
		Name = _Name;
		PackageName = _PackageName;
	}

	/* ---------------------------------------------------------------------- */
	public String Name;
	public String PackageName;
}
