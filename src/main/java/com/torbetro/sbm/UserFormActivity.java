/*
 * Declares an activity that adds nothing to Activity.
 */
package com.torbetro.sbm;

import android.app.Activity;

public class UserFormActivity extends Activity{

}
