/*
 * Carries one ticket list row as fifteen strings, set once in the constructor and then only read
 * through getters. Nothing is parsed or checked, so colours, dates and the "null" text for absent
 * values reach callers exactly as the reply had them.
 */
package app.tickets;

/**
 * One row of the ticket list, as the list's reply gives it; an absent value is the string "null".
 */
public class TicketItem {
    /**
     * An absent value is the four-letter text "null", not a Java null, so a null check does not
     * detect it; callers must compare with "null".
     */
    private final String id, subject, creator, statusName, statusColor, priorityName, priorityColor, company, typeColor, typeName, responsible, createdDate, escalatedType, escalatedColor, escalatedResponsible;

    /**
     * Argument order matters: typeColor comes before typeName, unlike status and priority, where
     * the name precedes the colour. Since every parameter is a String, a swapped pair still
     * compiles and the list silently shows a colour as a name.
     */
    public TicketItem(String id, String subject, String creator, String statusName, String statusColor,
                      String priorityName, String priorityColor, String company, String typeColor, String typeName,
                      String responsible, String createdDate, String escalatedType, String escalatedColor, String escalatedResponsible) {
        this.id = id;
        this.subject = subject;
        this.creator = creator;
        this.statusName = statusName;
        this.statusColor = statusColor;
        this.priorityName = priorityName;
        this.priorityColor = priorityColor;
        this.company = company;
        this.typeColor = typeColor;
        this.typeName = typeName;
        this.responsible = responsible;
        this.createdDate = createdDate;
        this.escalatedType = escalatedType;
        this.escalatedColor = escalatedColor;
        this.escalatedResponsible = escalatedResponsible;
    }

    public String getId() {
        return id;
    }

    public String getSubject() {
        return subject;
    }

    public String getCreator() {
        return creator;
    }

    public String getStatusName() {
        return statusName;
    }

    public String getStatusColor() {
        return statusColor;
    }

    public String getPriorityName() {
        return priorityName;
    }

    public String getPriorityColor() {
        return priorityColor;
    }

    public String getCompany() {
        return company;
    }

    public String getTypeColor() {
        return typeColor;
    }

    public String getTypeName() {
        return typeName;
    }

    public String getResponsible() {
        return responsible;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public String getEscalatedType() {
        return escalatedType;
    }

    public String getEscalatedColor() {
        return escalatedColor;
    }

    public String getEscalatedResponsible() {
        return escalatedResponsible;
    }
}
