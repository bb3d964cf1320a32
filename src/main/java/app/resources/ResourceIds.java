/*
 * Declares a single integer resource identifier constant for shared lookup.
 */
package app.resources;

public final class ResourceIds
{
  public static final int resourceId = 2130969425;
}
