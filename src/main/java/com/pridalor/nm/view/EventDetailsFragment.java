/*
 * Shows one event, passed in as a Serializable argument, and lets the user change attendance or
 * invite others. showEvent renders the text from getDateText plus the description, and sets the
 * attend button's label from event.attending. attend and getDateText are static so that
 * EventListFragment sends attendance and formats its rows the same way. The local event changes
 * only inside the reply callback.
 */
package com.pridalor.nm.view;

import android.content.Context;
import android.widget.Button;

import com.pridalor.nm.R;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.model.EventItem;
import com.pridalor.nm.model.message.EventAttendMessage;
import com.pridalor.nm.model.rest.response.EventCreateAttendResponse;
import com.pridalor.nm.rest.ServiceApiHelper;
import com.pridalor.nm.util.LocStringUtil;

/**
 * One event: its dates, place, description and whether the user attends, with Attend (or Not
 * attending) and Invite.
 */
public class EventDetailsFragment extends SimpleScreenFragment {
    private EventItem event;
    private Button attendButton;

    public static EventDetailsFragment newInstance(EventItem event) {
        return withArgument(new EventDetailsFragment(), "event", event);
    }

    /** Sends the attendance (type 22), shows the reply's text, then runs onAttended. */
    static void attend(SimpleScreenFragment screen, int eventId, boolean attend, Runnable onAttended) {
        screen.request(EventAttendMessage.create(eventId, attend), 22, true, new ServiceApiHelper.CallBack<EventCreateAttendResponse>() {
            @Override
            public void onMsgReceive(EventCreateAttendResponse result) {
                if (result.getText() != null) {
                    Lib.ShowSimpleAlertDialog(screen.activity, result.getText());
                }
                // onAttended runs whether or not the reply carries any text.
                onAttended.run();
            }
        });
    }

    /** The event's dates and place and whether the user attends, one a line. */
    static String getDateText(Context context, EventItem event) {
        // Example: start A, end B, location L and attending give three lines: "A - B", "L" and the
        // localized attending label.
        String text = event.startDate + " - " + event.endDate;
        if (event.location != null) {
            text += "\n" + event.location;
        }
        if (event.attending) {
            text += "\n" + LocStringUtil.getString(context, R.string.LISTS_ATTENDING_LBL);
        }
        return text;
    }

    @Override
    protected String getTitle() {
        return event.title;
    }

    @Override
    protected void onScreenCreated() {
        event = (EventItem) getArguments().getSerializable("event");
        // The button sends the opposite of the current attendance, so the same button both joins
        // and leaves the event.
        attendButton = addAction(R.string.LISTS_ATTEND_LBL, v -> attendToEvent(!event.attending));
        addAction(R.string.LISTS_INVITE_LBL, v -> inviteToEvent());
        showEvent();
    }

    private void showEvent() {
        // A blank line separates the description from the dates block. Without a description,
        // nothing is added.
        String description = event.description != null ? "\n\n" + event.description : "";
        showText(getDateText(activity, event) + description);
        attendButton.setText(LocStringUtil.getString(activity, event.attending ? R.string.LISTS_NOT_ATTENDING_LBL : R.string.LISTS_ATTEND_LBL));
    }

    public void attendToEvent(boolean attend) {
        attend(this, event.eventId, attend, () -> {
            // The flag changes only when the reply callback runs. The screen is then redrawn with
            // the matching button label.
            event.attending = attend;
            showEvent();
        });
    }

    public void inviteToEvent() {
        ((StartupActivity) activity).onInviteToEvent(event.eventId);
    }
}
