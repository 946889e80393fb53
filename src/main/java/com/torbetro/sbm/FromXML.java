/*
 * A marker annotation with no members. It has no @Retention, so it keeps class retention and is
 * not visible through reflection.
 */
package com.torbetro.sbm;

	public @interface FromXML {
}
