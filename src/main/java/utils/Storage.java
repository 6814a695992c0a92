/*
 * Keeps string and int settings in the user Preferences tree, under a node named after the
 * object's runtime class, so the values persist between runs.
 */
package utils;

import java.util.prefs.Preferences;

public class Storage
{  
  private final Preferences mPreference = Preferences.userRoot().node(getClass().getName());
  
  public String getPreference(final String key)
  {
  	// Returns null for a missing key.
  	return(mPreference.get(key, null));
  }
  
  public int getPreferenceInt(final String key)
  {
    // A missing or non-integer value reads as 0.
    return(mPreference.getInt(key, 0));
  }
  
  public void setPreference(final String key, final String value)
  {
  	mPreference.put(key, value);
  }
  
  public void setPreferenceInt(final String key, final int value)
  {
    mPreference.putInt(key, value);
  }
  
}//end Storage
