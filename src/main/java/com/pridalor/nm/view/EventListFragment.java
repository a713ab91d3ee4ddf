/*
 * Loads all events with request type 11 and shows each as a row of its title and date text. An
 * event id given at creation, or asked for before the list arrives, waits in pendingEventId and is
 * opened once the reply fills events. events stays null until that reply, and displayEventDetails
 * uses this to tell whether it must wait.
 */
package com.pridalor.nm.view;

import com.pridalor.nm.R;
import com.pridalor.nm.model.EventItem;
import com.pridalor.nm.model.message.EventsMessage;
import com.pridalor.nm.model.rest.response.EventsListResponse;
import com.pridalor.nm.rest.ServiceApiHelper;
import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.util.LocStringUtil;

import java.util.ArrayList;

/**
 * The events list (menu action "events"). A tap opens EventDetailsFragment; newInstance(eventId)
 * opens that event once the list is loaded.
 */
public class EventListFragment extends SimpleScreenFragment {
    private ArrayList<EventItem> events;
    /**
     * 0 means no event is waiting to be opened.
     */
    private int pendingEventId;

    public static EventListFragment newInstance(int eventId) {
        return withArgument(new EventListFragment(), "eventId", eventId);
    }

    @Override
    protected String getTitle() {
        return LocStringUtil.getString(activity, R.string.LISTS_EVENTS_LBL);
    }

    @Override
    protected void onScreenCreated() {
        if (getArguments() != null) {
            pendingEventId = getArguments().getInt("eventId");
            // The id is removed from the arguments so that a recreated screen does not open the
            // event again.
            getArguments().remove("eventId");
        }
        request(EventsMessage.create(null, 0), 11, true, new ServiceApiHelper.CallBack<EventsListResponse>() {
            @Override
            public void onMsgReceive(EventsListResponse result) {
                // A reply without events gives an empty list rather than null, so later lookups
                // find nothing instead of waiting.
                events = result.getEvents() != null ? new ArrayList<>(result.getEvents()) : new ArrayList<>();
                showEvents();
                if (pendingEventId != 0) {
                    displayEventDetails(pendingEventId);
                }
            }
        });
    }

    private void showEvents() {
        ArrayList<String[]> rows = new ArrayList<>();
        for (EventItem event : events) {
            rows.add(new String[]{event.title, EventDetailsFragment.getDateText(activity, event)});
        }
        showRows(rows);
    }

    @Override
    protected void onRowClick(int position) {
        // Rows are built from events in the same order, so a row's position indexes events
        // directly.
        displayEventDetails(events.get(position).eventId);
    }

    /** Opens the event; before the list has come it is opened when it comes. */
    public void displayEventDetails(int eventId) {
        if (events == null) {
            pendingEventId = eventId;
            return;
        }
        // Clearing the pending id first means a waiting event opens only once. If no event has the
        // id, nothing opens.
        pendingEventId = 0;
        for (EventItem event : events) {
            if (event.eventId == eventId) {
                FragmentUtil.add(activity, EventDetailsFragment.newInstance(event), true);
            }
        }
    }

    public void attendToEvent(int eventId, boolean attend) {
        EventDetailsFragment.attend(this, eventId, attend, () -> {
            // When the list has not loaded yet, the attendance is still sent but no row is updated
            // or redrawn.
            if (events != null) {
                for (EventItem event : events) {
                    if (event.eventId == eventId) {
                        event.attending = attend;
                    }
                }
                showEvents();
            }
        });
    }

    public void inviteToEvent(int eventId) {
        ((StartupActivity) activity).onInviteToEvent(eventId);
    }
}
