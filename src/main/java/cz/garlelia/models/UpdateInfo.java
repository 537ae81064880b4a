/*
 * Declares nothing, so Gson maps any object onto it empty.
 */
package cz.garlelia.models;

public class UpdateInfo {
}
