/*
 * Lists user-facing error messages. Each one is resolved from the Android string resource named by
 * its id when the enum is first loaded. The text may carry [tag] markup and MessageFormat
 * placeholders; plainMessage and getMessage strip the tags and fill the placeholders through
 * Formatting.
 */
package ata.core.util;

import android.content.Context;

import ata.core.ATAApplication;

public enum ErrorMessage {
    ABORT_RETRY("error_abort_retry"),
    BACKGROUND_ARGUMENTS("error_background_arguments"),
    CACHE("error_cache"),
    CONNECTION("error_connection"),
    COULDNT_LOAD("error_couldnt_load"),
    COULDNT_UPDATE("error_couldnt_update"),
    INTERNAL("error_internal"),
    INVALID_HOOK_RESPONSE("error_invalid_hook_response"),
    INVALID_RESPONSE("error_invalid_response"),
    JSON_CONVERSION("error_json_conversion"),
    LOAD_GAME_SESSION("error_load_game_session"),
    LOGIN_RETRY("error_login_retry"),
    MODEL_CREATION("error_model_creation"),
    MODEL_INSTANCE_CREATION("error_model_instance_creation"),
    NO_INTERNET("error_no_internet"),
    NOT_FOUND("error_not_found"),
    PARSE("error_parse_response"),
    TECH_TREE_CACHE_WRITE("error_tech_tree_cache_write"),
    TECH_TREE_LOAD("error_tech_tree_load"),
    TECH_TREE_NOT_FOUND("error_tech_tree_not_found"),
    TECH_TREE_READ("error_read_tech_tree"),
    UNKNOWN("error_unknown");
    
    private final String messageId;
    private final String message;
    
    private ErrorMessage(String messageId) {
        this.messageId = messageId;
        // The application instance must already exist when any constant is first used, since each
        // constructor reads resources from it.
        Context context = ATAApplication.sharedApplication;
        int id = context.getResources().getIdentifier(messageId, "string", context.getPackageName());
        if (id != 0) {
            message = context.getResources().getString(id);
        } else {
            // Falls back to the resource name itself, e.g. "error_cache", when no such string
            // resource exists.
            message = messageId;
        }
    }
    
    public String plainMessage(Object... args) {
        return Formatting.plainFormattedString(message, args);
    }
    
    /**
     * Returns the same text as plainMessage, typed as CharSequence.
     */
    public CharSequence getMessage(Object... args) {
        return Formatting.plainFormattedString(message, args);
    }

}
