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
 * The help desk's routes: the ticket configuration (workflows, forms, field options, escalation
 * forms), the options of a company's ticket fields, creating a ticket and moving it to its next
 * status, and a ticket's attachments. State: "helpdesk" (configuration, groups, devices) and
 * "tickets" in the seed data.
 */
public class TicketRoutes {
    /** The configuration's callers with a session (Retrofit) use this pair, as do the escalation actions; the module chooser reads plain JSON. */
    static final String CONFIG_KEY = "ENCRYPTION_KEY_PLACEHOLDER", CONFIG_IV = "ENCRYPTION_SALT_PLACEHOLDER";
    static final String FORM_KEY = "YOUR_ENCRYPTION_KEY", FORM_IV = "YOUR_ENCRYPTION_IV";
    static final String SEARCH_KEY = "ENCRYPTION_KEY_PLACEHOLDER", SEARCH_IV = "ENCRYPTION_IV_PLACEHOLDER";
    static final String ESCALATE_KEY = "YOUR_AES_KEY", ESCALATE_IV = "YOUR_AES_IV";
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

    static JsonArray devices(Request request, String company) {
        JsonArray devices = new JsonArray();
        for (JsonElement device : helpdesk(request).getAsJsonArray("devices")) {
            if (device.getAsJsonObject().get("company_id").getAsString().equals(company)) {
                devices.add(device);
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
                for (JsonElement device : helpdesk(request).getAsJsonArray("devices")) {
                    if (device.getAsJsonObject().get("ID").getAsString().equals(id.getAsString())) {
                        JsonObject d = new JsonObject();
                        d.add("ID", device.getAsJsonObject().get("ID"));
                        d.add("device_name", device.getAsJsonObject().get("device_name"));
                        affected.add(d);
                    }
                }
                JsonObject asset = DeviceRoutes.device(request.server, id.getAsString());
                if (asset != null) {
                    JsonObject d = new JsonObject();
                    d.add("ID", asset.get("ID"));
                    d.add("device_name", asset.get("Denumire"));
                    affected.add(d);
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
        for (String key : new String[]{"affected_user", "affected_ticket", "affected_category", "escalation_type", "escalation_responsible_id"}) {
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

    /** Keeps the name of the file sent for the ticket. */
    static void uploadAttachment(Request request) throws Exception {
        JsonObject ticket = ticket(request, String.valueOf(request.query("ticket")));
        Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(new String(request.bytes(), "ISO-8859-1"));
        if (ticket == null || !name.find()) {
            request.json(400, error("No ticket or no file."));
            return;
        }
        ticket.getAsJsonArray("attachments").add(name.group(1));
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

    /** The actions on a ticket's escalation; "remove" ends it, kept among the past ones with the comment given. */
    static void escalationActions(Request request) throws Exception {
        if (request.user() == null) {
            request.send(401, "text/plain", "Not signed in");
            return;
        }
        JsonObject action = request.decrypted(CONFIG_KEY, CONFIG_IV).getAsJsonObject();
        JsonObject ticket = ticket(request, text(action, "ticket"));
        if (ticket == null || !"remove".equals(text(action, "action")) || "null".equals(ticket.get("escalation_type").getAsString())) {
            request.encrypted(error("This ticket has no escalation to remove."), CONFIG_KEY, CONFIG_IV);
            return;
        }
        if (!ticket.has("past_escalations")) {
            ticket.add("past_escalations", new JsonArray());
        }
        for (JsonElement escalation : ticket.getAsJsonArray("escalations")) {
            escalation.getAsJsonObject().add("removed_by", action.get("user"));
            escalation.getAsJsonObject().addProperty("removal_comment", text(action, "comment"));
            ticket.getAsJsonArray("past_escalations").add(escalation);
        }
        ticket.add("escalations", new JsonArray());
        ticket.addProperty("escalation_type", "null");
        ticket.addProperty("escalation_responsible_id", "null");
        request.encrypted(reply("SUCCESS", null), CONFIG_KEY, CONFIG_IV);
    }
}
