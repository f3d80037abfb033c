/*
 * Gives one shared string constant, so writers and readers use the same key.
 */
package extrakeys

object ModelKeys {
    // The extras key under which a view model's key is handed to its factory.
    const val KEY = "view_model_key"
}
