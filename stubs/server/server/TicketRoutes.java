package server;

import static server.AccountRoutes.status;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the stand-in server (see StubServer).
 * The help desk's routes: the ticket configuration (workflows, forms, field options, escalation
 * forms), the options of a company's ticket fields, creating a ticket and moving it to its next
 * status, and a ticket's attachments. State: "helpdesk" (configuration, groups), "tickets" and
 * "devices" (the devices that tickets name) in the seed data.
 */
public class TicketRoutes {
    /** The configuration's callers with a session (Retrofit) use this pair, as do the escalation actions; the module chooser reads plain JSON. */
    static final String CONFIG_KEY = "ENCRYPTION_KEY_PLACEHOLDER", CONFIG_IV = "ENCRYPTION_SALT_PLACEHOLDER";
    static final String FORM_KEY = "YOUR_ENCRYPTION_KEY", FORM_IV = "YOUR_ENCRYPTION_IV";
    static final String SEARCH_KEY = "ENCRYPTION_KEY_PLACEHOLDER", SEARCH_IV = "ENCRYPTION_IV_PLACEHOLDER";
    static final String ESCALATE_KEY = "YOUR_AES_KEY", ESCALATE_IV = "YOUR_AES_IV";
    static final String HISTORY_KEY = "YOUR_DECRYPTION_KEY", HISTORY_IV = "YOUR_DECRYPTION_IV";
    static final String BASE = "mobile/api/easeedesk/";

    static void register(StubServer server) {
        server.route("GET", BASE + "check_cache/(\\d+)", r -> config(r, helpdesk(r).get("updated")));
        server.route("GET", BASE + "tickets/workflows/(\\d+)", TicketRoutes::workflows);
        server.route("GET", BASE + "tickets/forms_field_options/(\\d+)", TicketRoutes::fieldOptions);
        server.route("GET", BASE + "tickets/escalation_forms/(\\d+)", r -> config(r, helpdesk(r).get("escalation_forms")));
        server.route("GET", BASE + "tickets/remove_escalation_form/(\\d+)", r -> config(r, helpdesk(r).get("remove_escalation_form")));
        server.route("GET", BASE + "tickets/forms_configuration/(\\d+)", TicketRoutes::formsConfiguration);
        server.route("GET", BASE + "tickets/dynamic_field_options/(\\d+)", TicketRoutes::dynamicFieldOptions);
        server.route("GET", BASE + "tickets/search_field_options/(\\d+)", TicketRoutes::searchFieldOptions);
        server.route("POST", BASE + "create_ticket", TicketRoutes::createTicket);
        server.route("POST", BASE + "change_ticket_status/(\\d+)", TicketRoutes::changeTicketStatus);
        server.route("POST", BASE + "upload_attachment", TicketRoutes::uploadAttachment);
        server.route("GET", BASE + "tickets/external_providers/(\\d+)", TicketRoutes::externalProviders);
        server.route("POST", BASE + "tickets/escalate", TicketRoutes::escalate);
        server.route("POST", BASE + "tickets/escalation_actions", TicketRoutes::escalationActions);
        server.route("GET", BASE + "tickets/custom_field_options/(\\d+)", r -> config(r, helpdesk(r).has("custom_field_options") ? helpdesk(r).get("custom_field_options") : new JsonObject()));
        server.route("GET", BASE + "tickets/(\\d+)", TicketRoutes::oneTicket);
        server.route("POST", BASE + "tickets/(\\d+)/take_over", TicketRoutes::takeOver);
        server.route("GET", BASE + "tickets/(\\d+)/history", TicketRoutes::history);
        server.route("GET", BASE + "tickets/(\\d+)/comments/(\\d+)", TicketRoutes::comment);
        server.route("POST", BASE + "tickets/(\\d+)/comments", TicketRoutes::addComment);
        server.route("GET", "downloads/attach/(\\d+)/(\\d+)/([^/]+)", TicketRoutes::download);
    }

    static JsonObject helpdesk(Request request) {
        return request.server.data.getAsJsonObject("helpdesk");
    }

    static JsonObject reply(String status, JsonElement data) {
        JsonObject meta = new JsonObject();
        meta.addProperty("status", status);
        JsonObject reply = new JsonObject();
        reply.add("_meta", meta);
        if (data != null) {
            reply.add("data", data);
        }
        return reply;
    }

    static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        JsonObject reply = reply("ERROR", new JsonObject());
        reply.add("error", error);
        return reply;
    }

    /** The user the request is for: the session's (AES replies) or, without a session, the path's (plain replies). */
    static JsonObject caller(Request request) throws Exception {
        JsonObject user = request.header("Authorization") == null
                ? AccountRoutes.byId(request.server, Integer.parseInt(request.param(1))) : request.user();
        if (user == null) {
            request.send(401, "text/plain", "Not signed in");
        }
        return user;
    }

    /** A configuration reply: plain JSON to a caller without a session, AES text to one with. */
    static void config(Request request, JsonElement data) throws Exception {
        configReply(request, reply("OK", data));
    }

    static void configReply(Request request, JsonObject reply) throws Exception {
        if (caller(request) == null) {
            return;
        }
        if (request.header("Authorization") == null) {
            request.json(200, reply);
        } else {
            request.encrypted(reply, CONFIG_KEY, CONFIG_IV);
        }
    }

    static void workflows(Request request) throws Exception {
        JsonObject data = new JsonObject();
        data.add("workflows", helpdesk(request).get("workflows"));
        data.add("formEntities", helpdesk(request).get("formEntities"));
        config(request, data);
    }

    static void fieldOptions(Request request) throws Exception {
        JsonObject data = new JsonObject();
        for (String key : new String[]{"categories", "ticket_priority", "intervention_type", "resolution_type"}) {
            data.add(key, helpdesk(request).get(key));
        }
        config(request, data);
    }

    static void formsConfiguration(Request request) throws Exception {
        JsonObject reply = reply("OK", helpdesk(request).get("forms"));
        reply.getAsJsonObject("_meta").add("updated", helpdesk(request).get("updated"));
        configReply(request, reply);
    }

    static String fullName(JsonObject user) {
        return user.get("first_name").getAsString() + " " + user.get("last_name").getAsString();
    }

    static boolean inCompany(JsonObject user, String company) {
        for (JsonElement id : user.getAsJsonArray("company_ids")) {
            if (id.getAsString().equals(company)) {
                return true;
            }
        }
        return false;
    }

    /** The company's users: {ID, fullname, group_id}. */
    static JsonArray owners(Request request, String company) {
        JsonArray owners = new JsonArray();
        for (JsonElement element : request.server.data.getAsJsonArray("users")) {
            JsonObject user = element.getAsJsonObject();
            if (inCompany(user, company)) {
                JsonObject owner = new JsonObject();
                owner.addProperty("ID", user.get("user_id").getAsString());
                owner.addProperty("fullname", fullName(user));
                owner.addProperty("group_id", user.get("user_group_id").getAsString());
                owners.add(owner);
            }
        }
        return owners;
    }

    /** A device as tickets and the device picker name it: its ID and name. */
    static JsonObject deviceRef(JsonObject device) {
        JsonObject d = new JsonObject();
        d.add("ID", device.get("ID"));
        d.add("device_name", device.get("Denumire"));
        return d;
    }

    static JsonArray devices(Request request, String company) {
        JsonArray devices = new JsonArray();
        for (JsonElement element : request.server.data.getAsJsonArray("devices")) {
            JsonObject device = element.getAsJsonObject();
            if (DeviceRoutes.text(device, "FirmaID").equals(company)) {
                devices.add(deviceRef(device));
            }
        }
        return devices;
    }

    /** The groups, assignees, owners and devices of the company given in the query. */
    static void dynamicFieldOptions(Request request) throws Exception {
        JsonObject user = request.user();
        if (user == null) {
            request.send(401, "text/plain", "Not signed in");
            return;
        }
        String company = request.query("company");
        if (!inCompany(user, company)) {
            request.encrypted(error("You have no rights on this company."), FORM_KEY, FORM_IV);
            return;
        }
        JsonObject data = new JsonObject();
        data.add("groups", helpdesk(request).get("groups"));
        data.add("assignee", owners(request, company));
        data.add("owners", owners(request, company));
        data.add("devices", devices(request, company));
        request.encrypted(reply("OK", data), FORM_KEY, FORM_IV);
    }

    /** One page of a company's owners or devices whose name holds the query's q. */
    static void searchFieldOptions(Request request) throws Exception {
        if (request.user() == null) {
            request.send(401, "text/plain", "Not signed in");
            return;
        }
        String company = request.query("company");
        boolean devices = "devices".equals(request.query("field"));
        String q = request.query("q") == null ? "" : request.query("q").toLowerCase();
        int offset = Integer.parseInt(request.query("offset"));
        int limit = Integer.parseInt(request.query("limit"));
        JsonArray records = new JsonArray();
        int seen = 0;
        for (JsonElement element : devices ? devices(request, company) : owners(request, company)) {
            String name = element.getAsJsonObject().get(devices ? "device_name" : "fullname").getAsString();
            if (name.toLowerCase().contains(q) && seen++ >= offset && records.size() < limit) {
                records.add(element);
            }
        }
        JsonObject data = new JsonObject();
        data.add("records", records);
        request.encrypted(reply("SUCCESS", data), SEARCH_KEY, SEARCH_IV);
    }

    static JsonObject ticket(Request request, String id) {
        for (JsonElement ticket : request.server.data.getAsJsonArray("tickets")) {
            if (ticket.getAsJsonObject().get("ID").getAsString().equals(id)) {
                return ticket.getAsJsonObject();
            }
        }
        return null;
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    static String text(JsonObject fields, String key) {
        JsonElement value = fields.get(key);
        return value == null || value.isJsonNull() ? null : value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    /** Writes the form's fields into the ticket: each as it came, and the ones the ticket names otherwise under their names. */
    static void apply(Request request, JsonObject ticket, JsonObject fields) {
        for (Map.Entry<String, JsonElement> field : fields.entrySet()) {
            ticket.addProperty(field.getKey(), text(fields, field.getKey()) == null ? "null" : text(fields, field.getKey()));
        }
        String company = text(fields, "ticket_company");
        if (company != null) {
            ticket.addProperty("company_id", company);
            for (JsonElement c : request.server.data.getAsJsonArray("companies")) {
                if (c.getAsJsonObject().get("company_id").getAsString().equals(company)) {
                    ticket.add("company_name", c.getAsJsonObject().get("company_name"));
                }
            }
        }
        if (text(fields, "ticket_office") != null) {
            ticket.addProperty("office_id", text(fields, "ticket_office"));
        }
        String affectedUser = text(fields, "ticket_affected_user");
        if ("equipment".equals(text(fields, "affected_type"))) {
            JsonArray affected = new JsonArray();
            for (JsonElement id : fields.getAsJsonArray("ticket_affected")) {
                JsonObject asset = DeviceRoutes.device(request.server, id.getAsString());
                if (asset != null) {
                    affected.add(deviceRef(asset));
                }
            }
            ticket.add("affected_devices", affected);
            ticket.addProperty("affected_category", "2");
        } else if ("user".equals(text(fields, "affected_type"))) {
            affectedUser = text(fields, "ticket_affected");
        }
        if (affectedUser != null) {
            JsonObject user = AccountRoutes.byId(request.server, Integer.parseInt(affectedUser));
            ticket.addProperty("affected_user", affectedUser);
            ticket.addProperty("affected_ticket", user == null ? "null" : fullName(user));
            ticket.addProperty("affected_category", "1");
        }
    }

    static void setStatus(Request request, JsonObject ticket, String status, int userId) {
        JsonObject named = helpdesk(request).getAsJsonObject("statuses").getAsJsonObject(status);
        JsonObject step = new JsonObject();
        step.add("status_from", ticket.get("ticket_status"));
        step.addProperty("status_to", status);
        step.add("status_name", named.get("name"));
        step.addProperty("user_id", userId);
        step.addProperty("date", now());
        ticket.getAsJsonArray("history").add(step);
        ticket.addProperty("ticket_status", status);
        ticket.add("status_name", named.get("name"));
        ticket.add("status_type", named.get("type"));
    }

    /** The next statuses of the ticket's workflow from its current one. */
    static boolean isNextStatus(Request request, JsonObject ticket, String status) {
        for (JsonElement workflow : helpdesk(request).getAsJsonArray("workflows")) {
            if (workflow.getAsJsonObject().get("ID").getAsString().equals(ticket.get("ticket_type").getAsString())) {
                for (JsonElement step : workflow.getAsJsonObject().getAsJsonArray("steps")) {
                    if (step.getAsJsonObject().get("status_from").getAsString().equals(ticket.get("ticket_status").getAsString())
                            && step.getAsJsonObject().get("status_to").getAsString().equals(status)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    static JsonObject created(Request request, JsonObject ticket) {
        JsonObject data = new JsonObject();
        data.addProperty("ticket", ticket.get("ID").getAsInt());
        data.add("service_provider", AccountRoutes.byId(request.server, ticket.get("creator").getAsInt()).get("sp_id"));
        data.add("event", JsonNull.INSTANCE);
        data.add("comment", JsonNull.INSTANCE);
        return reply("SUCCESS", data);
    }

    /** Creates a ticket from the form's fields; it needs a subject and a company of the user's. */
    static void createTicket(Request request) throws Exception {
        JsonObject user = request.user();
        if (user == null) {
            request.send(401, "text/plain", "Not signed in");
            return;
        }
        JsonObject fields = request.decrypted(FORM_KEY, FORM_IV).getAsJsonObject();
        if (text(fields, "subject") == null || text(fields, "subject").trim().isEmpty()) {
            request.encrypted(error("The ticket needs a subject."), FORM_KEY, FORM_IV);
            return;
        }
        if (!inCompany(user, text(fields, "ticket_company"))) {
            request.encrypted(error("You have no rights on this company."), FORM_KEY, FORM_IV);
            return;
        }
        JsonArray tickets = request.server.data.getAsJsonArray("tickets");
        int id = 5001;
        for (JsonElement t : tickets) {
            id = Math.max(id, t.getAsJsonObject().get("ID").getAsInt() + 1);
        }
        JsonObject ticket = new JsonObject();
        ticket.addProperty("ID", String.valueOf(id));
        ticket.addProperty("ticket_status", "0");
        ticket.add("affected_devices", new JsonArray());
        ticket.add("subscribers", new JsonArray());
        ticket.add("escalations", new JsonArray());
        ticket.add("attachments", new JsonArray());
        ticket.add("history", new JsonArray());
        for (String key : new String[]{"affected_user", "affected_ticket", "affected_category", "escalation_type", "escalation_responsible_id", "ticket_priority", "assignee"}) {
            ticket.addProperty(key, "null");
        }
        ticket.addProperty("created", now());
        String status = text(fields, "ticket_status") == null ? "1" : text(fields, "ticket_status");
        fields.remove("ticket_status");
        apply(request, ticket, fields);
        ticket.addProperty("creator", user.get("user_id").getAsString());
        setStatus(request, ticket, status, user.get("user_id").getAsInt());
        tickets.add(ticket);
        request.encrypted(created(request, ticket), FORM_KEY, FORM_IV);
    }

    /** Moves the ticket to the status of its next-step form, whose other fields it takes too. */
    static void changeTicketStatus(Request request) throws Exception {
        JsonObject user = request.user();
        if (user == null) {
            request.send(401, "text/plain", "Not signed in");
            return;
        }
        JsonObject ticket = ticket(request, request.param(1));
        JsonObject fields = request.decrypted(FORM_KEY, FORM_IV).getAsJsonObject().getAsJsonObject("fields");
        String status = fields == null ? null : text(fields, "ticket_status");
        if (ticket == null || status == null || !isNextStatus(request, ticket, status)) {
            request.encrypted(error("This status can't follow the ticket's current one."), FORM_KEY, FORM_IV);
            return;
        }
        fields.remove("ticket_status");
        apply(request, ticket, fields);
        setStatus(request, ticket, status, user.get("user_id").getAsInt());
        request.encrypted(created(request, ticket), FORM_KEY, FORM_IV);
    }

    /** Keeps the file sent for the ticket (and for the comment the query names): its name in the ticket, its text under "sp id/ticket id/name". */
    static void uploadAttachment(Request request) throws Exception {
        JsonObject ticket = ticket(request, String.valueOf(request.query("ticket")));
        String body = new String(request.bytes(), "ISO-8859-1");
        Matcher name = Pattern.compile("filename=\"([^\"]*)\"[^\\n]*\\n(?:[^\\r\\n]+\\r?\\n)*\\r?\\n").matcher(body);
        if (ticket == null || !name.find()) {
            request.json(400, error("No ticket or no file."));
            return;
        }
        ticket.getAsJsonArray("attachments").add(name.group(1));
        String text = body.substring(name.end(), body.indexOf("\r\n--", name.end()));
        if (!request.server.data.has("ticket_files")) {
            request.server.data.add("ticket_files", new JsonObject());
        }
        String sp = AccountRoutes.byId(request.server, ticket.get("creator").getAsInt()).get("sp_id").getAsString();
        request.server.data.getAsJsonObject("ticket_files").addProperty(sp + "/" + ticket.get("ID").getAsString() + "/" + name.group(1), text);
        for (JsonElement comment : comments(ticket)) {
            if (comment.getAsJsonObject().get("ID").getAsString().equals(request.query("comment"))) {
                comment.getAsJsonObject().addProperty("attachment", name.group(1));
            }
        }
        request.json(200, reply("SUCCESS", null));
    }

    static void externalProviders(Request request) throws Exception {
        if (request.user() == null) {
            request.send(401, "text/plain", "Not signed in");
            return;
        }
        JsonObject reply = status("OK", null);
        reply.add("data", helpdesk(request).get("providers"));
        request.encrypted(reply, ESCALATE_KEY, ESCALATE_IV);
    }

    /** Escalates a ticket that is not escalated yet, to the provider, group or user the form names. */
    static void escalate(Request request) throws Exception {
        if (request.user() == null) {
            request.send(401, "text/plain", "Not signed in");
            return;
        }
        JsonObject form = request.decrypted(ESCALATE_KEY, ESCALATE_IV).getAsJsonObject();
        JsonObject ticket = ticket(request, text(form, "ticket_id"));
        if (ticket == null) {
            request.encrypted(status("ERROR", "There is no such ticket."), ESCALATE_KEY, ESCALATE_IV);
            return;
        }
        if (!"null".equals(ticket.get("escalation_type").getAsString())) {
            request.encrypted(status("ERROR", "This ticket is already escalated."), ESCALATE_KEY, ESCALATE_IV);
            return;
        }
        JsonArray escalations = ticket.getAsJsonArray("escalations");
        JsonObject escalation = new JsonObject();
        escalation.addProperty("ID", String.valueOf(escalations.size() + 1));
        for (Map.Entry<String, JsonElement> field : form.entrySet()) {
            if (!field.getKey().equals("ticket_id")) {
                escalation.addProperty(field.getKey(), text(form, field.getKey()) == null ? "null" : text(form, field.getKey()));
            }
        }
        escalation.addProperty("date", now());
        escalations.add(escalation);
        String responsible = "null";
        for (String key : new String[]{"external_provider", "group", "user", "customer"}) {
            if (text(form, key) != null && !"null".equals(text(form, key))) {
                responsible = text(form, key);
            }
        }
        ticket.addProperty("escalation_type", text(form, "escalation_type"));
        ticket.addProperty("escalation_responsible_id", responsible);
        request.encrypted(status("SUCCESS", "The ticket is escalated."), ESCALATE_KEY, ESCALATE_IV);
    }

    /** The actions on a ticket's escalation: "remove", or the responsible's "accept" (the ticket becomes theirs) or "reject"; each ends it, kept among the past ones with the comment given. */
    static void escalationActions(Request request) throws Exception {
        if (request.user() == null) {
            request.send(401, "text/plain", "Not signed in");
            return;
        }
        JsonObject action = request.decrypted(CONFIG_KEY, CONFIG_IV).getAsJsonObject();
        JsonObject ticket = ticket(request, text(action, "ticket"));
        String name = text(action, "action");
        boolean answer = "accept".equals(name) || "reject".equals(name);
        if (ticket == null || !("remove".equals(name) || answer) || "null".equals(ticket.get("escalation_type").getAsString())
                || answer && !ticket.get("escalation_responsible_id").getAsString().equals(text(action, "user"))) {
            request.encrypted(error("This ticket has no escalation to " + name + "."), CONFIG_KEY, CONFIG_IV);
            return;
        }
        if (!ticket.has("past_escalations")) {
            ticket.add("past_escalations", new JsonArray());
        }
        for (JsonElement escalation : ticket.getAsJsonArray("escalations")) {
            escalation.getAsJsonObject().add(answer ? "answered_by" : "removed_by", action.get("user"));
            escalation.getAsJsonObject().addProperty(answer ? "answer" : "removal_comment", answer ? name : text(action, "comment"));
            if (answer) {
                escalation.getAsJsonObject().addProperty("answer_comment", text(action, "comments"));
            }
            ticket.getAsJsonArray("past_escalations").add(escalation);
        }
        if ("accept".equals(name)) {
            change(request, ticket, "Assignee", "assignee", text(action, "user"));
        }
        ticket.add("escalations", new JsonArray());
        ticket.addProperty("escalation_type", "null");
        ticket.addProperty("escalation_responsible_id", "null");
        request.encrypted(reply("SUCCESS", null), CONFIG_KEY, CONFIG_IV);
    }

    static JsonArray comments(JsonObject ticket) {
        if (!ticket.has("comments")) {
            ticket.add("comments", new JsonArray());
        }
        return ticket.getAsJsonArray("comments");
    }

    static String userName(Request request, String id) {
        JsonObject user = "null".equals(id) ? null : AccountRoutes.byId(request.server, Integer.parseInt(id));
        return user == null ? "null" : fullName(user);
    }

    /** Sets a field of the ticket and keeps the change in its history, by the request's user. */
    static void change(Request request, JsonObject ticket, String label, String key, String value) {
        JsonObject step = new JsonObject();
        step.addProperty("action_name", label);
        step.addProperty("old_value", "assignee".equals(key) ? userName(request, ticket.get(key).getAsString()) : ticket.get(key).getAsString());
        step.addProperty("new_value", "assignee".equals(key) ? userName(request, value) : value);
        step.add("user_id", request.user().get("user_id"));
        step.addProperty("date", now());
        ticket.getAsJsonArray("history").add(step);
        ticket.addProperty(key, value);
    }

    static String named(JsonArray list, String idKey, String id, String nameKey) {
        for (JsonElement item : list) {
            if (item.getAsJsonObject().get(idKey).getAsString().equals(id)) {
                return item.getAsJsonObject().get(nameKey).getAsString();
            }
        }
        return "null";
    }

    static void put(JsonObject records, String key, String value) {
        if (!records.has(key)) {
            records.addProperty(key, value);
        }
    }

    /** One ticket as the ticket screen reads it: its fields with the names and colours of its type, status, priority and category. */
    static void oneTicket(Request request) throws Exception {
        JsonObject ticket = ticket(request, request.param(1));
        if (request.user() == null || ticket == null) {
            request.encrypted(error("There is no such ticket."), CONFIG_KEY, CONFIG_IV);
            return;
        }
        JsonObject records = ticket.deepCopy();
        JsonObject h = helpdesk(request);
        JsonObject status = h.getAsJsonObject("statuses").getAsJsonObject(text(ticket, "ticket_status"));
        put(records, "ticket_type_color", named(h.getAsJsonArray("workflows"), "ID", text(ticket, "ticket_type"), "color"));
        put(records, "ticket_status_name", status.get("name").getAsString());
        put(records, "ticket_status_color", status.get("color").getAsString());
        put(records, "ticket_type_name", named(h.getAsJsonArray("workflows"), "ID", text(ticket, "ticket_type"), "type_name"));
        TicketListRoutes.priority(h, ticket, records);
        // The ticket holds its escalation's form; the screen reads the escalation's type.
        for (JsonElement type : h.getAsJsonObject("escalation_forms").getAsJsonArray("escalation_types")) {
            if (type.getAsJsonObject().getAsJsonObject("forms").get("ID").getAsString().equals(text(ticket, "escalation_type"))) {
                records.add("escalation_type", type.getAsJsonObject().get("ID"));
            }
        }
        put(records, "ticket_category_name", "null");
        put(records, "ticket_subcategory_name", "null");
        put(records, "ticket_operation_name", "null");
        for (JsonElement category : h.getAsJsonArray("categories")) {
            if (category.getAsJsonObject().get("category_id").getAsString().equals(text(ticket, "ticket_category"))) {
                records.add("ticket_category_name", category.getAsJsonObject().get("category_name"));
                for (JsonElement sub : category.getAsJsonObject().getAsJsonArray("subcategories")) {
                    if (sub.getAsJsonObject().get("subcategory_id").getAsString().equals(text(ticket, "ticket_subcategory"))) {
                        records.add("ticket_subcategory_name", sub.getAsJsonObject().get("subcategory_name"));
                        records.addProperty("ticket_operation_name", named(sub.getAsJsonObject().getAsJsonArray("operations"), "operation_id", text(ticket, "ticket_operation"), "operation_name"));
                    }
                }
            }
        }
        put(records, "assignee_name", "null".equals(text(ticket, "assignee")) ? "Unassigned" : userName(request, text(ticket, "assignee")));
        JsonArray history = ticket.getAsJsonArray("history");
        put(records, "updated", history.size() < 2 ? "null" : history.get(history.size() - 1).getAsJsonObject().get("date").getAsString());
        for (String key : new String[]{"ticket_active_time", "sla", "resolved", "estimated_effort", "estimated_intervention"}) {
            put(records, key, "null");
        }
        JsonArray attachments = new JsonArray();
        for (JsonElement name : ticket.getAsJsonArray("attachments")) {
            JsonObject file = new JsonObject();
            file.add("filename", name);
            attachments.add(file);
        }
        records.add("attachments", attachments);
        JsonArray comments = new JsonArray();
        for (JsonElement comment : comments(ticket)) {
            JsonObject c = comment.getAsJsonObject().deepCopy();
            c.addProperty("creator", userName(request, c.get("user_id").getAsString()));
            comments.add(c);
        }
        records.add("comments", comments);
        JsonObject reply = reply("SUCCESS", null);
        reply.add("records", records);
        request.encrypted(reply, CONFIG_KEY, CONFIG_IV);
    }

    /** The signed-in user takes the ticket over: it becomes theirs. */
    static void takeOver(Request request) throws Exception {
        JsonObject ticket = ticket(request, request.param(1));
        if (request.user() == null || ticket == null) {
            request.encrypted(error("There is no such ticket."), CONFIG_KEY, CONFIG_IV);
            return;
        }
        change(request, ticket, "Assignee", "assignee", request.user().get("user_id").getAsString());
        request.encrypted(reply("SUCCESS", null), CONFIG_KEY, CONFIG_IV);
    }

    static JsonObject action(boolean isComment, String name, String oldValue, String newValue) {
        JsonObject action = new JsonObject();
        action.addProperty("is_comment", isComment);
        action.addProperty("action_name", name);
        action.addProperty("old_value", oldValue);
        action.addProperty("new_value", newValue);
        return action;
    }

    /** The ticket's history, oldest first: its status steps, other changes and comments. */
    static void history(Request request) throws Exception {
        JsonObject ticket = ticket(request, request.param(1));
        if (request.user() == null || ticket == null) {
            request.encrypted(error("There is no such ticket."), HISTORY_KEY, HISTORY_IV);
            return;
        }
        java.util.List<JsonObject> entries = new java.util.ArrayList<>();
        for (JsonElement element : ticket.getAsJsonArray("history")) {
            JsonObject step = element.getAsJsonObject(), entry = new JsonObject();
            entry.addProperty("author", userName(request, step.get("user_id").getAsString()));
            entry.add("created", step.get("date"));
            JsonArray actions = new JsonArray();
            if (step.has("status_to")) {
                JsonObject from = helpdesk(request).getAsJsonObject("statuses").getAsJsonObject(step.get("status_from").getAsString());
                actions.add(action(false, "Status", from == null ? "null" : from.get("name").getAsString(), step.get("status_name").getAsString()));
                entry.addProperty("group_action", "changed the status");
            } else {
                actions.add(action(false, step.get("action_name").getAsString(), step.get("old_value").getAsString(), step.get("new_value").getAsString()));
                entry.addProperty("group_action", "updated the ticket");
            }
            entry.addProperty("action_icon_unicode", "f040");
            entry.addProperty("icon_color", "#6F7C82");
            entry.add("actions", actions);
            entries.add(entry);
        }
        for (JsonElement element : comments(ticket)) {
            JsonObject comment = element.getAsJsonObject(), entry = new JsonObject();
            entry.addProperty("author", userName(request, comment.get("user_id").getAsString()));
            entry.add("created", comment.get("created"));
            entry.addProperty("group_action", "added a comment");
            entry.addProperty("action_icon_unicode", "f075");
            entry.addProperty("icon_color", "null");
            JsonArray actions = new JsonArray();
            actions.add(action(true, "Comment", "null", comment.get("ID").getAsString()));
            entry.add("actions", actions);
            entries.add(entry);
        }
        entries.sort((a, b) -> a.get("created").getAsString().compareTo(b.get("created").getAsString()));
        JsonArray all = new JsonArray();
        entries.forEach(all::add);
        JsonObject data = new JsonObject();
        data.add("history", all);
        request.encrypted(reply("SUCCESS", data), HISTORY_KEY, HISTORY_IV);
    }

    /** One comment of the ticket; its reply carries the data under "_meta", as the comment screen reads it. */
    static void comment(Request request) throws Exception {
        JsonObject ticket = ticket(request, request.param(1));
        JsonObject found = null;
        for (JsonElement comment : ticket == null ? new JsonArray() : comments(ticket)) {
            if (comment.getAsJsonObject().get("ID").getAsString().equals(request.param(2))) {
                found = comment.getAsJsonObject().deepCopy();
            }
        }
        if (request.user() == null || found == null) {
            request.encrypted(error("There is no such comment."), ESCALATE_KEY, ESCALATE_IV);
            return;
        }
        found.addProperty("creator", userName(request, found.get("user_id").getAsString()));
        JsonObject data = new JsonObject();
        data.add("comment", found);
        JsonObject reply = reply("SUCCESS", null);
        reply.getAsJsonObject("_meta").add("data", data);
        request.encrypted(reply, ESCALATE_KEY, ESCALATE_IV);
    }

    /** Adds a comment to the ticket: public when the client is informed, internal otherwise; it needs a text. */
    static void addComment(Request request) throws Exception {
        JsonObject ticket = ticket(request, request.param(1));
        JsonObject body = request.decrypted(ESCALATE_KEY, ESCALATE_IV).getAsJsonObject();
        if (request.user() == null || ticket == null || text(body, "comment") == null || text(body, "comment").trim().isEmpty()) {
            request.encrypted(error("The comment needs a text."), ESCALATE_KEY, ESCALATE_IV);
            return;
        }
        JsonArray comments = comments(ticket);
        JsonObject comment = new JsonObject();
        comment.addProperty("ID", String.valueOf(ticket.get("ID").getAsInt() * 100 + comments.size() + 1));
        comment.add("user_id", request.user().get("user_id"));
        comment.add("comment", body.get("comment"));
        comment.addProperty("visibility", "1".equals(text(body, "inform_client")) ? "1" : "2");
        comment.addProperty("created", now());
        comments.add(comment);
        JsonObject reply = reply("SUCCESS", null);
        reply.getAsJsonObject("_meta").addProperty("event", comment.get("ID").getAsString());
        reply.getAsJsonObject("_meta").add("comment", comment.get("ID"));
        request.encrypted(reply, ESCALATE_KEY, ESCALATE_IV);
    }

    /** A stored attachment of a ticket. */
    static void download(Request request) throws Exception {
        JsonObject files = request.server.data.getAsJsonObject("ticket_files");
        JsonElement file = files == null ? null : files.get(request.param(1) + "/" + request.param(2) + "/" + request.param(3));
        if (file == null) {
            request.send(404, "text/plain", "No such file.");
            return;
        }
        request.send(200, "application/octet-stream", file.getAsString());
    }
}
