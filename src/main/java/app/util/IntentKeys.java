/*
 * Holds the string keys under which screens pass values in intents and bundles, along with a
 * request code and a shared flag. Every field is public, static and not final, so any code can
 * reassign one, and a sender and receiver only match while both read the same current value.
 */
package app.util;

public class IntentKeys {

    /**
     * statusTypeSuffix and ticketTypeSuffix hold text values rather than key_ names like the other
     * entries.
     */
    public static String
            filtersSelectedKey = "key_filters_selected",
            filtersDatasKey = "key_filters_datas",
            urlKey = "key_url",
            loadKey = "key_load",
            showLoadingKey = "key_show_loading",
            statusTypeSuffix = ",status_type:1",
            ticketTypeSuffix = "";

    /**
     * Request code for the ticket filters screen; a result handler must compare against this same value.
     */
    public static int filtersRequestCode = 888;

    /**
     * A process-wide flag that any screen can set or read; it is false each time the process
     * starts.
     */
    public static boolean checked = false;


    public static String
            autoCheckinCompanyKey = "auto_checkin_company",
            autoCheckinOfficeKey = "auto_checkin_office";

    public static String
            ticketIdKey = "key_ticket_id",
            commentIdKey = "key_comment_id",
            ticketFormIdKey = "key_ticket_form_id",
            ticketStatusIdKey = "key_ticket_status_id",
            ticketTypeIdKey = "key_ticket_type_id",
            ticketTypeNameKey = "key_ticket_type_name",
            ticketAssignedGroupKey = "key_ticket_asigned_group",
            ticketHideElementsKey = "key_ticket_hide_elements",
            ticketFormSelectedDatasKey = "key_ticket_form_selected_datas",
            ticketAffectedKey = "key_ticket_affected",
            ticketAffectedItemsKey = "key_ticket_affected_items",
            ticketAffectedUserIdKey = "key_ticket_affected_userID",
            ticketAffectedCompanyIdKey = "key_ticket_affected_companyID",
            ticketConversationIdKey = "key_ticket_conversation_id",
            ticketConversationSubjectKey = "key_ticket_conversation_subject",
            ticketConversationToEmailsKey = "key_ticket_conversation_to_emails",
            ticketConversationCcEmailsKey = "key_ticket_conversation_cc_emails",
            ticketConversationTrashKey = "key_ticket_conversation_trash",
            ticketConversationDownloadUrlKey = "key_ticket_conversation_download_url",
            ticketDatasKey = "key_ticket_datas";


    public static String
            deviceIdKey = "key_device_id",
            deviceNameKey = "key_device_name",
            deviceUserKey = "key_device_user",
            deviceCompanyIdKey = "key_device_company_id";

    public static String
            selectedPageKey = "key_selected_page";
    public static String filtersTitleKey = "key_filters_title";

}
