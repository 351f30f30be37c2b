/*
 * Integer identifiers of two array resources, exposed as constants.
 */
package app.calllog;

final public class ArrayResourceIds {
    static public final int call_access_number_list_nexogy = 2130903040;
    static public final int countrycode_array = 2130903041;
}
