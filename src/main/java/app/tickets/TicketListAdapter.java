/*
 * Draws each ticket as a list row of text and rounded color badges. Tickets come in through
 * addTicket as fifteen strings, and the literal text "null" counts as no value for the responsible
 * person and the escalation fields. getView turns the color strings into backgrounds and reads
 * escalation type names from a stored preference holding JSON. It fills each row through a
 * ViewHolder kept in the row's tag, so recycled rows skip the view lookups.
 */
package app.tickets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mellazo.starteam.R;

import app.util.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketListAdapter extends ArrayAdapter<TicketItem> {

    public TicketListAdapter(Context context) {
        // Resource id 0 because getView inflates ticket_item itself.
        super(context, 0);
    }

    public void addTicket(String id, String subject, String creator, String ticketStatus, String statusColor,
                          String slaStatus, String slaColor,String companyName , String typeColor, String ticketType,
                          String responsible, String createdDate, String escalatedType, String escalatedColor,
                          String escalatedResponsible) {
        add(new TicketItem(id, subject, creator, ticketStatus, statusColor, slaStatus, slaColor, companyName, typeColor, ticketType,
                responsible, createdDate, escalatedType, escalatedColor, escalatedResponsible));
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, not the ticket id; the ticket comes from getItem(position).
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TicketItem rowItem = getItem(position);
        ViewHolder holder;
        View rowView = convertView;
        // A null convertView means a new row: it is inflated once and its children are cached in a
        // ViewHolder stored as the tag, and a recycled row reuses that holder.
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.ticket_item, null);
            // configure view holder
            holder = new ViewHolder();
            holder.ticketType = (TextView) rowView.findViewById(R.id.ticketType);
            holder.subject = (TextView) rowView.findViewById(R.id.subject);
            holder.creator = (TextView) rowView.findViewById(R.id.creator);
            holder.ticketStatus = (TextView) rowView.findViewById(R.id.ticketStatus);
            holder.slaStatus = (TextView) rowView.findViewById(R.id.slaStatus);
            holder.escalatedStatus = (TextView) rowView.findViewById(R.id.escalatedStatus);
            holder.statusColor = (View) rowView.findViewById(R.id.statusColor);
            holder.responsible = (TextView) rowView.findViewById(R.id.responsible);
            holder.createdDate = (TextView) rowView.findViewById(R.id.createdDate);
            holder.escalatedResponsible = (TextView) rowView.findViewById(R.id.escalatedResponsible);
            holder.company = (TextView) rowView.findViewById(R.id.company);

            rowView.setTag(holder);
        } else {

            holder = (ViewHolder) rowView.getTag();

        }

        GradientDrawable gradTicketStatus = new GradientDrawable();
        // Color.parseColor throws IllegalArgumentException for text it can't read, so the status,
        // priority and type colors must be valid color strings; corner radii are in pixels.
        gradTicketStatus.setColor(Color.parseColor(rowItem.getStatusColor()));
        gradTicketStatus.setCornerRadius(8);
        holder.ticketStatus.setBackground(gradTicketStatus);
        GradientDrawable gradSLA = new GradientDrawable();
        gradSLA.setColor(Color.parseColor(rowItem.getPriorityColor()));
        gradSLA.setCornerRadius(8);
        holder.slaStatus.setBackground(gradSLA);
        GradientDrawable gradType = new GradientDrawable();
        gradType.setColor(Color.parseColor(rowItem.getTypeColor()));
        gradType.setCornerRadius(24);
        holder.ticketType.setBackground(gradType);

        // Hidden first because a recycled row may still show the previous ticket's takeover hint;
        // it is shown again below only when this ticket has a responsible person.
        holder.escalatedResponsible.setVisibility(View.GONE);
        // Only tickets whose escalation type isn't "null" get the escalation badge; a "null" color
        // leaves that badge with rounded corners but no fill.
        if(!rowItem.getEscalatedType().equalsIgnoreCase("null")) {
            GradientDrawable gradEscalated = new GradientDrawable();
            if(!rowItem.getEscalatedColor().equalsIgnoreCase("null"))
                   gradEscalated.setColor(Color.parseColor(rowItem.getEscalatedColor()));
            gradEscalated.setCornerRadius(8);
            holder.escalatedStatus.setBackground(gradEscalated);
            String ticketEscalatedDescription = "";
            holder.escalatedStatus.setVisibility(View.VISIBLE);
            // The preference is expected to hold JSON shaped as data.escalation_types[].type_name.
            // Any parse error, non-numeric type or out-of-range index is swallowed and leaves the
            // badge text empty.
            String userEscalationInfo = AppUtils.getPreference("userTicketEscalationForms", getContext());
            try {
                JSONObject userEscalationData = new JSONObject(userEscalationInfo);
                if (userEscalationData.has("data")) {
                    userEscalationData = userEscalationData.getJSONObject("data");
                    if (userEscalationData.has("escalation_types")) {
                        JSONArray userEscalationType = userEscalationData.getJSONArray("escalation_types");
                        // Escalation types are 1-based; type "2" reads array index 1.
                        JSONObject userEscalationTypeObj = userEscalationType.getJSONObject(Integer.parseInt(rowItem.getEscalatedType())-1);
                        // Example: type "2" reads entry 1, and a type_name X there shows "X
                        // escalated".
                        ticketEscalatedDescription = userEscalationTypeObj.getString("type_name")+" escalated";
                    }
                }
            }catch (JSONException | RuntimeException e){}
            holder.escalatedStatus.setText(ticketEscalatedDescription);
            if(!rowItem.getEscalatedResponsible().equalsIgnoreCase("null")) {
                // The name is set as a hint, so it appears in the field's hint style while the
                // field has no text.
                holder.escalatedResponsible.setHint("Take over: "+ rowItem.getEscalatedResponsible());
                holder.escalatedResponsible.setVisibility(View.VISIBLE);
            }

        }
        else
            holder.escalatedStatus.setVisibility(View.GONE);
        holder.ticketType.setText(rowItem.getTypeName());
        holder.subject.setText(rowItem.getSubject());
        holder.creator.setText(rowItem.getCreator());
        holder.company.setText(rowItem.getCompany());
        holder.ticketStatus.setText(rowItem.getStatusName());
        holder.slaStatus.setText(rowItem.getPriorityName());
        // The side bar takes the ticket type color, the same color as the type badge.
        holder.statusColor.setBackgroundColor(Color.parseColor(rowItem.getTypeColor()));
        // The text "null" shows as "Unassigned".
        holder.responsible.setText((rowItem.getResponsible().equalsIgnoreCase("null") ? "Unassigned":rowItem.getResponsible()));
        // Converts the creation time from the pattern "yyyy-MM-dd HH:mm:ss" to a short weekday,
        // day, full month name and time.
        String formattedCreatedDate = AppUtils.reformatDate("yyyy-MM-dd HH:mm:ss","EEE, dd MMMM HH:mm", rowItem.getCreatedDate());
        holder.createdDate.setText(formattedCreatedDate);

        return rowView;
    }

    /**
     * The child views of one row, found once when the row is inflated and stored in its tag.
     */
    static class ViewHolder {
        TextView ticketType; //ticket type short name and color
        TextView subject;
        TextView creator;
        TextView ticketStatus; //status name and status color
        TextView slaStatus; //priority name and color
        TextView escalatedStatus;
        TextView responsible;
        TextView createdDate;
        TextView escalatedResponsible;
        TextView company;
        View statusColor;

    }
}
