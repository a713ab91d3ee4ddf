/*
 * Runs the bottom-sheet flow in which a user picks recipients for a new chat, then hands their
 * login ids and a chat name to a NewChatFlowHelperListener. onStart fetches the first page of
 * members and shows it in the main sheet as a searchable list with letter headers, which loads
 * more pages on scroll. One pick creates a chat at once, while several go to a naming sheet. A
 * filter sheet narrows the list by rank ids and a maximum level; the filtered sheet then lists
 * rank groups, whose members are picked in a per-rank sheet and gathered in repsPerRanks. All
 * sheets share the helper's mutable fields, and onStop, which also runs after a chat is created or
 * the flow is cancelled, sets every field to null, so no other call should reach an instance after
 * it.
 */
package com.pridalor.nm.helper;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.slider.LabelFormatter;
import com.google.android.material.slider.Slider;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.pridalor.nm.R;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.listeners.OnOneClickListener;
import com.pridalor.nm.model.ChatMember;
import com.pridalor.nm.model.ChatRankGroup;
import com.pridalor.nm.model.MembersInfo;
import com.pridalor.nm.model.message.ChatMembersMessage;
import com.pridalor.nm.model.rest.request.RequestObject;
import com.pridalor.nm.model.rest.response.Rank;
import com.pridalor.nm.rest.ServiceApiHelper;
import com.pridalor.nm.util.LocStringUtil;
import com.pridalor.nm.view.StartupActivity;
import com.pridalor.nm.view.adapter.ChatCategorySelectedListAdapter;
import com.pridalor.nm.view.adapter.ChatNewMembersListAdapter;
import com.pridalor.nm.view.adapter.ChatNewMembersSelectedListAdapter;
import com.pridalor.nm.view.adapter.ChatRankGroupListAdapter;
import com.pridalor.nm.view.custom.CustomBottomSheetGenericView;
import com.pridalor.nm.view.custom.CustomEditText;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the state of one run of the flow, from onStart until onStop nulls it; onStop does not
 * rebuild the lists or sheets.
 */
public class NewChatFlowHelper {
    /**
     * Sentinel rank ids for the Individuals pseudo-group and the All checkbox. Groups and
     * checkboxes are matched by id, so neither value may equal an id from the server's rank list.
     */
    private static final int INDIVIDUAL_GROUP_ID = -2;
    private static final int ALL_RANKS = -3;
    /**
     * Lowest slider level and the value Reset moves the slider back to; maxLevelAll starts here
     * until the first response sets the top.
     */
    private static final int minLevelAll = 0;
    /**
     * Fixed labels set in the constructor. SELECTED_LBL is a format pattern, so
     * String.format(SELECTED_LBL, 3) gives "(3 selected)".
     */
    private final String INDIVIDUAL_GROUP_NAME;
    private final String ALL_RANKS_NAME;
    private final String SELECTED_LBL;
    private final String DONE_LBL;
    private NewChatFlowHelperListener listener;
    /**
     * Held weakly. Each get() below is used without a null check, and onStop drops the reference
     * itself.
     */
    private WeakReference<FragmentActivity> activity;
    /**
     * Helper of the most recent request, kept so onStop can call stopCall on it.
     */
    private ServiceApiHelper serviceApiHelperChatMembers;
    private ChatNewMembersSelectedListAdapter adapterAllMembersSelected;
    private ChatNewMembersListAdapter adapterAllMembers;
    private ChatNewMembersListAdapter adapterMembersPerRank;
    /**
     * bottomSheetMain is reused for the all-members view and the filtered view by swapping its
     * content; the other three sheets are built anew each time they open and overwrite their
     * field.
     */
    private CustomBottomSheetGenericView bottomSheetFilters;
    private CustomBottomSheetGenericView bottomSheetNewGroupCreate;
    private CustomBottomSheetGenericView bottomSheetNewRankDetails;
    private CustomBottomSheetGenericView bottomSheetMain;
    /**
     * Paging counters: a list keeps loading on scroll while its current page differs from the max
     * index of the latest response. maxLevelAll is the slider's upper bound.
     */
    private int currentIndexAll = 1, maxIndexAll = 1, maxLevelAll = minLevelAll;
    private int currentIndexPerRank = 1, maxIndexPerRank = 1, totalPerRequest = 0;
    /**
     * Applied filter. selectedRanks is the comma-joined id string sent to the server and
     * selectedMaxLevel the level as text, with "" meaning none chosen. tempSelectedMaxLevel
     * follows the slider while the filter sheet is open, until Apply copies it over.
     */
    private String selectedRanks = "", selectedMaxLevel = "", tempSelectedMaxLevel = "";
    /**
     * allRanks comes from the first response and drives both the filter rows and the order of rank
     * groups. The two rank id lists hold ids as strings; the temp one is edited in the filter
     * sheet.
     */
    private ArrayList<Rank> allRanks = new ArrayList<>();
    private ArrayList<String> selectedRanksArray = new ArrayList<>();
    private ArrayList<String> tempSelectedRanksArray = new ArrayList<>();
    /**
     * Members ticked in the all-members list. They survive a filter reset and a switch of views,
     * so earlier picks show again.
     */
    private ArrayList<ChatMember> selectedIndividualReps = new ArrayList<>();
    /**
     * Rank groups picked in the filtered flow; the Individuals group, when present, is put at
     * index 0.
     */
    private ArrayList<ChatRankGroup> repsPerRanks = new ArrayList<>();
    /**
     * Per-rank sheet state: the group's current picks, the working copy edited until Done, and the
     * members of the rank loaded so far.
     */
    private ArrayList<ChatMember> selectedMembersFromRank = null;
    private ArrayList<ChatMember> tempSelectedMembersFromRank = null;
    private ArrayList<ChatMember> membersFromRank = null;
    /**
     * Views of the filtered sheet, kept in fields so updateSelectedInFilteredMembersDialog can
     * refresh them after a per-rank sheet closes; null until that sheet is built.
     */
    private RecyclerView rvSelectedMembers;
    /**
     * Rank checkbox listeners of the filter sheet, stored so each one can re-attach the other
     * after it changes boxes with their listeners detached.
     */
    private CompoundButton.OnCheckedChangeListener selectUniqueListener, selectAllListener;
    private View parentSelectedMembers;
    private TextView tvCountSelected;

    /**
     * Only stores the arguments and labels; no request runs until onStart.
     */
    public NewChatFlowHelper(FragmentActivity activity, NewChatFlowHelperListener listener) {
        this.activity = new WeakReference<>(activity);
        this.listener = listener;
        INDIVIDUAL_GROUP_NAME = "Individuals";
        ALL_RANKS_NAME = "All";
        SELECTED_LBL = "(%d selected)";
        DONE_LBL = "Done";
    }

    private void onStartNewProcess() {
        getAllMembers();
    }

    /**
     * Closes any sheet still open, then clears all state through onStop; the Cancel labels of the
     * main and filtered views use it.
     */
    private void onEndProcess() {
        if (bottomSheetFilters != null) {
            bottomSheetFilters.dismiss();
        }
        if (bottomSheetNewGroupCreate != null) {
            bottomSheetNewGroupCreate.dismiss();
        }
        if (bottomSheetNewRankDetails != null) {
            bottomSheetNewRankDetails.dismiss();
        }
        if (bottomSheetMain != null) {
            bottomSheetMain.dismiss();
        }
        onStop();
    }

    /**
     * Starts the flow by requesting the first page of all members; nothing shows until that
     * request answers.
     */
    public void onStart() {
        onStartNewProcess();
    }

    /**
     * stopCall runs first, while the field still holds the helper. After that every reference is
     * nulled, the lists included, so any later call on this instance finds them null.
     */
    public void onStop() {
        if (serviceApiHelperChatMembers != null) {
            serviceApiHelperChatMembers.stopCall();
        }
        //release the global objects
        selectedRanks = null;
        selectedMaxLevel = null;
        tempSelectedMaxLevel = null;
        allRanks = null;
        selectedRanksArray = null;
        tempSelectedRanksArray = null;
        selectedIndividualReps = null;
        repsPerRanks = null;
        selectedMembersFromRank = null;
        tempSelectedMembersFromRank = null;
        membersFromRank = null;
        activity = null;
        serviceApiHelperChatMembers = null;
        bottomSheetFilters = null;
        bottomSheetNewGroupCreate = null;
        bottomSheetNewRankDetails = null;
        bottomSheetMain = null;
        adapterAllMembersSelected = null;
        adapterAllMembers = null;
        adapterMembersPerRank = null;
        selectUniqueListener = null;
        selectAllListener = null;
        listener = null;
        rvSelectedMembers = null;
        parentSelectedMembers = null;
        tvCountSelected = null;
    }

    /**
     * Displays the new chat screens for selecting the members which the chat/group will create with
     */
    private void displayNewChatDialog(final ArrayList<Object> allMembersWithAlphabet) {
        // Reused when the filter is reset: selectedIndividualReps survives, so earlier picks show
        // again in the chip strip and are re-checked in the list below.
        //inflate our layout
        View chatNewView = LayoutInflater.from(activity.get()).inflate(R.layout.view_new_chat_select_members, null);
        ViewGroup vg = (ViewGroup) chatNewView;
        //set the font to all descenandants views
        StartupActivity.setFontForContainer(vg);
        StartupActivity.setAlphaToImages(vg);

        RecyclerView rvChatMembers = chatNewView.findViewById(R.id.rv_chat_members);
        RecyclerView rvSelectedChatMembers = chatNewView.findViewById(R.id.rv_selected_chat_members);
        TextView tvCancelLabel = chatNewView.findViewById(R.id.tv_cancel_label);
        View viewSearch = chatNewView.findViewById(R.id.view_search);
        View viewNonSearch = chatNewView.findViewById(R.id.view_non_search);
        View rlSearchView = chatNewView.findViewById(R.id.rl_search_view);
        View viewAction = chatNewView.findViewById(R.id.view_action);
        View rlFilter = chatNewView.findViewById(R.id.rl_filter);
        ImageView ivMemberCheckAll = chatNewView.findViewById(R.id.iv_member_check_all);
        View llSelectedMemberParent = chatNewView.findViewById(R.id.ll_selected_member_parent);
        TextView tvLabel = chatNewView.findViewById(R.id.tv_label);
        TextView tvNext = chatNewView.findViewById(R.id.tv_next);
        ImageView imgIconSearch = chatNewView.findViewById(R.id.img_icon_search);
        ImageView imgIconSearchCheck = chatNewView.findViewById(R.id.img_icon_search_check);
        CustomEditText etSearchList = chatNewView.findViewById(R.id.et_search_list);
        TextView tvCountSelected = chatNewView.findViewById(R.id.tv_count_selected);
        View rlProgress = chatNewView.findViewById(R.id.rl_progress);

        // The check-all icon is hidden here because the all-members list offers no select-all; the
        // per-rank sheet, which uses the same layout, turns it on.
        viewAction.setVisibility(View.VISIBLE);
        ivMemberCheckAll.setVisibility(View.GONE);
        llSelectedMemberParent.setVisibility(View.GONE);

        // The chip strip appears only when earlier picks exist, for example after a filter reset.
        if (selectedIndividualReps.size() > 0) {
            llSelectedMemberParent.setVisibility(View.VISIBLE);
        }

        tvCountSelected.setText(String.format(SELECTED_LBL, selectedIndividualReps.size()));

        tvCancelLabel.setText(LocStringUtil.getString(activity.get(), R.string.CANCEL_LBL2_TAG));

        tvLabel.setText(LocStringUtil.getString(activity.get(), R.string.CANCEL_LBL2_TAG));
        etSearchList.setHint(LocStringUtil.getString(activity.get(), R.string.NAME_LBL_TAG));
        etSearchList.setTextColor(Color.BLACK);
        tvLabel.setTextColor(Color.BLACK);
        tvLabel.setAllCaps(false);

        // Both search icons get the same grey tint.
        ImageViewCompat.setImageTintList(imgIconSearch, ColorStateList.valueOf(ContextCompat.getColor(activity.get(), R.color.ltGray6)));
        ImageViewCompat.setImageTintList(imgIconSearchCheck, ColorStateList.valueOf(ContextCompat.getColor(activity.get(), R.color.ltGray6)));

        // Removing a chip unticks the same member in the list. The index comes from
        // allMembersWithAlphabet, header strings included, and matching goes through ChatMember
        // equality.
        adapterAllMembersSelected = new ChatNewMembersSelectedListAdapter(activity.get(), member -> {//on clicked closed selected member in the list
            selectedIndividualReps.remove(member);

            //unchecked member in the list
            if (allMembersWithAlphabet.contains(member)) {
                adapterAllMembers.onMemberUnSelected(allMembersWithAlphabet.indexOf(member));
            }

            if (selectedIndividualReps.size() == 0) {
                llSelectedMemberParent.setVisibility(View.GONE);
            }

            tvCountSelected.setText(String.format(SELECTED_LBL, selectedIndividualReps.size()));
        });

        // Runs after a row toggles; getIsChecked already holds the new state. The whole pick list
        // is pushed to the chip adapter each time, and the strip hides at zero picks.
        adapterAllMembers = new ChatNewMembersListAdapter(activity.get(), member -> {
            if (member.getIsChecked() == 1) {//is selected
                selectedIndividualReps.add(member);
            } else {
                selectedIndividualReps.remove(member);
            }

            adapterAllMembersSelected.setMemberList(selectedIndividualReps);
            tvCountSelected.setText(String.format(SELECTED_LBL, selectedIndividualReps.size()));

            if (selectedIndividualReps.size() == 0) {
                llSelectedMemberParent.setVisibility(View.GONE);
            } else {
                llSelectedMemberParent.setVisibility(View.VISIBLE);
            }
        });

        tvNext.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View view) {
                // One pick names the chat after that member, so first name "Ann" and last name
                // "Lee" give "Ann Lee". Several picks go to the naming sheet as one Individuals
                // group, and zero picks do nothing.
                if (selectedIndividualReps.size() == 1) {//if only 1 individual selected, we just directly create chat
                    ChatMember newMember = selectedIndividualReps.get(0);
                    String groupName = newMember.getFirstName() + " " + newMember.getLastName();
                    onCreateChat(getLoginIdList(selectedIndividualReps), groupName);
                } else if (selectedIndividualReps.size() > 1) {//we display the new chat group dialog for creating a new group chat
                    ArrayList<ChatRankGroup> rankGroups = new ArrayList<>();

                    Rank rank = new Rank(INDIVIDUAL_GROUP_ID, INDIVIDUAL_GROUP_NAME);
                    rankGroups.add(new ChatRankGroup(rank, selectedIndividualReps));

                    displayNewChatGroupCreateDialog(rankGroups);
                }
            }
        });

        // The keyboard's search key filters at once; the text watcher below also filters on every
        // edit, so both paths give the same filter text.
        etSearchList.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                String searchText = etSearchList.getText().toString().trim();
                adapterAllMembers.filter(searchText);

                return true;
            } else {
                return false;
            }
        });

        etSearchList.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // The clear icon shows only while the field holds text.
                if (etSearchList.length() > 0) {
                    imgIconSearchCheck.setVisibility(View.VISIBLE);
                } else {
                    imgIconSearchCheck.setVisibility(View.GONE);
                }

                String searchText = etSearchList.getText().toString().trim();

                if (adapterAllMembers != null) {
                    adapterAllMembers.filter(searchText);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // Opens the filter sheet over the main sheet; applying a filter there replaces or reloads
        // this view.
        rlFilter.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View view) {
                displayFilterDialog();
            }
        });

        tvCancelLabel.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View view) {
                onEndProcess();
            }
        });

        // The clear icon empties the query but leaves the keyboard up and stays in search mode.
        imgIconSearchCheck.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View view) {
                cancelSearch(etSearchList, false);
            }
        });

        // Leaving search clears the query, hides the keyboard and tells the main sheet the
        // keyboard is closed, then swaps the search row for the normal row.
        viewAction.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View view) {
                cancelSearch(etSearchList, true);
                bottomSheetMain.isKeyBoardOpen(false);

                viewSearch.setVisibility(View.INVISIBLE);
                viewNonSearch.setVisibility(View.VISIBLE);
            }
        });

        // Opening search tells the main sheet the keyboard is open; focus and the forced soft
        // keyboard follow 600 ms later through a posted task.
        rlSearchView.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View view) {
                viewSearch.setVisibility(View.VISIBLE);
                viewNonSearch.setVisibility(View.GONE);
                bottomSheetMain.isKeyBoardOpen(true);

                new Handler().postDelayed(() -> {
                    etSearchList.requestFocus();
                    etSearchList.setFocusableInTouchMode(true);
                    InputMethodManager imm = (InputMethodManager) activity.get().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null)
                        imm.showSoftInput(etSearchList, InputMethodManager.SHOW_FORCED);
                }, 600);
            }
        });

        // Chip spacing: 8 dp after each chip and 4 dp above and below, with 16 dp left of the
        // first chip and 16 dp right of the last. A single chip is at position 0, so it takes the
        // 16 dp on its left and keeps 8 dp on its right.
        rvSelectedChatMembers.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                                       @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                int space = Lib.convertDpToPixel(activity.get(), 8);
                int verticalSpace = Lib.convertDpToPixel(activity.get(), 4);

                outRect.right = space;
                outRect.top = verticalSpace;
                outRect.bottom = verticalSpace;

                if (parent.getChildAdapterPosition(view) == 0) {
                    outRect.left = space * 2;
                } else {
                    if (parent.getAdapter() != null) {
                        if (parent.getAdapter().getItemCount() - 1 == parent.getChildAdapterPosition(view)) {
                            outRect.right = space * 2;
                        }
                    }
                }
            }
        });

        rvSelectedChatMembers.setHasFixedSize(true);
        // Selected chips scroll sideways in one row.
        rvSelectedChatMembers.setLayoutManager(new LinearLayoutManager(activity.get(), (LinearLayoutManager.HORIZONTAL), false));
        rvSelectedChatMembers.setAdapter(adapterAllMembersSelected);
        adapterAllMembersSelected.setMemberList(selectedIndividualReps);

        //display all members
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity.get(), LinearLayoutManager.VERTICAL, false);
        rvChatMembers.setLayoutManager(layoutManager);
        rvChatMembers.setHasFixedSize(true);
        rvChatMembers.setAdapter(adapterAllMembers);
        //get more members on scroll
        rvChatMembers.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {//1 -> started dragging, 2-> settling, 0 -> idle/ not scrolling
                super.onScrollStateChanged(recyclerView, newState);
                // Loads the next page only when all three hold: the list cannot scroll further
                // down, scrolling has stopped (idle), and pages remain. The index is raised
                // before the request and lowered again on any failure, so the next scroll retries
                // the same page.
                if (!recyclerView.canScrollVertically(1) && newState == RecyclerView.SCROLL_STATE_IDLE && maxIndexAll != currentIndexAll) {
                    currentIndexAll++;

                    Lib.ShowProgress(activity.get());
                    getMembers(currentIndexAll, null, null, new RepsListener() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            Lib.RemoveProgress();
                            try {
                                MembersInfo membersInfo = parseMembersInfo(response);
                                maxIndexAll = membersInfo.getMaxIndex();
                                // Each page gets its letter headers from membersWithLabel on its
                                // own, so they are not merged with those already shown; a letter
                                // spanning two pages gets a header in each.
                                allMembersWithAlphabet.addAll(membersInfo.getMemberListWithAlphabet());

                                // Earlier picks are re-ticked when they appear in the grown list;
                                // matching uses ChatMember equality.
                                for (ChatMember fromSelectedMember : selectedIndividualReps) {
                                    if (allMembersWithAlphabet.contains(fromSelectedMember)) {
                                        int indexTemp = allMembersWithAlphabet.indexOf(fromSelectedMember);
                                        ((ChatMember) allMembersWithAlphabet.get(indexTemp)).setIsChecked(1);
                                    }
                                }

                                if (allMembersWithAlphabet.size() > 0) {
                                    // One-shot observer: on the next data change it unregisters
                                    // itself and scrolls so the last row of the full list sits at
                                    // the top.
                                    adapterAllMembers.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                                        @Override
                                        public void onChanged() {
                                            adapterAllMembers.unregisterAdapterDataObserver(this);
                                            layoutManager.scrollToPositionWithOffset(allMembersWithAlphabet.size() - 1, 0);
                                        }
                                    });

                                    // A 31 dp bottom padding leaves room for the loading footer
                                    // while pages remain; both go away on the last page.
                                    if (maxIndexAll != currentIndexAll) {
                                        rvChatMembers.setPadding(0, 0, 0, Lib.convertDpToPixel(activity.get(), 31));
                                        rlProgress.setVisibility(View.VISIBLE);
                                    } else {
                                        rvChatMembers.setPadding(0, 0, 0, 0);
                                        rlProgress.setVisibility(View.GONE);
                                    }

                                    // Only the new page is appended; the adapter already shows the earlier ones.
                                    adapterAllMembers.addToMemberList(membersInfo.getMemberListWithAlphabet());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Lib.RemoveProgress();

                                currentIndexAll--;

                                Snackbar.make(bottomSheetMain.rootView, "Could not load more members", Snackbar.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onError(String message) {
                            Lib.RemoveProgress();
                            currentIndexAll--;

                            Snackbar.make(bottomSheetMain.rootView, "Could not load more members", Snackbar.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });

        //check all the previous selected
        if (selectedIndividualReps.size() > 0) {
            for (ChatMember fromSelectedMember : selectedIndividualReps) {
                if (allMembersWithAlphabet.contains(fromSelectedMember)) {
                    int indexTemp = allMembersWithAlphabet.indexOf(fromSelectedMember);
                    ((ChatMember) allMembersWithAlphabet.get(indexTemp)).setIsChecked(1);
                }
            }
        }

        // The same footer rule for the first page: with maxIndexAll 3 and currentIndexAll 1 the
        // footer shows.
        if (maxIndexAll != currentIndexAll) {
            rvChatMembers.setPadding(0, 0, 0, Lib.convertDpToPixel(activity.get(), 31));
            rlProgress.setVisibility(View.VISIBLE);
        } else {
            rvChatMembers.setPadding(0, 0, 0, 0);
            rlProgress.setVisibility(View.GONE);
        }

        adapterAllMembers.setMemberList(allMembersWithAlphabet);

        // When the main sheet already exists, as after a filter reset, its content is swapped
        // instead of opening a second sheet.
        if (bottomSheetMain != null) {
            bottomSheetMain.updateView(null, false, false, chatNewView);
        } else
            bottomSheetMain = new CustomBottomSheetGenericView(activity.get(), null, false, false, chatNewView);

        if (!bottomSheetMain.isShowing()) {
            bottomSheetMain.show();
        }
    }

    /**
     * Displays the group chat configs where the user can name the group
     * before creation of the group.
     */
    private void displayNewChatGroupCreateDialog(final ArrayList<ChatRankGroup> items) {
        // Null items do nothing. Each call builds a new sheet and stores it in
        // bottomSheetNewGroupCreate.
        if (items != null) {
            //inflate our layout
            View groupChatCreateView = LayoutInflater.from(activity.get()).inflate(R.layout.view_new_chat_group_create, null);
            ViewGroup vg = (ViewGroup) groupChatCreateView;
            //set the font to all descenandants views
            StartupActivity.setFontForContainer(vg);
            StartupActivity.setAlphaToImages(vg);

            View ivBack = groupChatCreateView.findViewById(R.id.iv_back);
            View tvCreate = groupChatCreateView.findViewById(R.id.tv_create);
            EditText etChatName = groupChatCreateView.findViewById(R.id.et_chat_name);
            RecyclerView rvChatGroups = groupChatCreateView.findViewById(R.id.rv_rank_groups);

            // Row clicks do nothing in this sheet; the groups are only listed for review.
            ChatRankGroupListAdapter adapter = new ChatRankGroupListAdapter(rankGroup -> {

            });
            rvChatGroups.setHasFixedSize(true);
            rvChatGroups.setLayoutManager(new LinearLayoutManager(activity.get()));
            rvChatGroups.setAdapter(adapter);

            adapter.setChatList(items);

            ivBack.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View view) {
                    // Back closes only this sheet, and the picks behind it stay.
                    bottomSheetNewGroupCreate.dismiss();
                }
            });

            tvCreate.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View view) {
                    // The name is trimmed first, so a name of only spaces counts as empty and
                    // brings up the alert.
                    String chatName = etChatName.getText().toString().trim();
                    if (!chatName.isEmpty()) {
                        ArrayList<ChatMember> recipients = new ArrayList<>();

                        // Recipients are every group's reps in group order, and getLoginIdList
                        // keeps each entry, so a member held by two groups is listed twice.
                        for (ChatRankGroup group : items) {
                            recipients.addAll(group.getReps());
                        }

                        // No chat starts when every group is empty.
                        if (recipients.size() > 0) {
                            onCreateChat(getLoginIdList(recipients), chatName);
                        }
                    } else {
                        Lib.hideSoftKeyboard(activity.get(), etChatName);
                        Lib.ShowSimpleAlertDialog(activity.get(), "Group Name is required");
                    }
                }
            });

            bottomSheetNewGroupCreate = new CustomBottomSheetGenericView(activity.get(), null, false, false, groupChatCreateView);
            bottomSheetNewGroupCreate.show();
        }
    }

    /**
     * This is for displaying the filter options for the list of members.
     */
    private void displayFilterDialog() {
        //inflate our layout
        View filtersView = LayoutInflater.from(activity.get()).inflate(R.layout.view_new_chat_filters, null);
        ViewGroup vg = (ViewGroup) filtersView;
        //set the font to all descenandants views
        StartupActivity.setFontForContainer(vg);
        StartupActivity.setAlphaToImages(vg);

        // Checkbox rows for All and each rank are added to llRanks below.
        Slider slider = filtersView.findViewById(R.id.slider_level);
        LinearLayout llRanks = filtersView.findViewById(R.id.ll_ranks);
        Button btnResetFilters = filtersView.findViewById(R.id.btn_reset_filters);
        Button btnApply = filtersView.findViewById(R.id.btn_apply);

        // Starts from the applied level, which the slider shows below.
        tempSelectedMaxLevel = selectedMaxLevel;

        //reset temp array for selection using the main arraylist for selection
        tempSelectedRanksArray.clear();
        tempSelectedRanksArray.addAll(selectedRanksArray);

        // The slider runs from 0 to the first response's maxLevelAll in steps of 1. The formatter
        // leaves both ends unlabelled, so with a top of 5 only 1 to 4 show a number.
        slider.setValueFrom(minLevelAll);
        slider.setValueTo(maxLevelAll);
        slider.setStepSize(1);
        slider.setTrackActiveTintList(ColorStateList.valueOf(Branding.appDefaultColorDark));
        slider.setTrackInactiveTintList(ColorStateList.valueOf(ContextCompat.getColor(activity.get(), R.color.ltGray)));
        slider.setTickVisible(false);
        slider.setLabelBehavior(LabelFormatter.LABEL_WITHIN_BOUNDS);
        slider.setLabelFormatter(value -> {
            if (value == maxLevelAll || value == minLevelAll) {
                return "";
            }
            return String.valueOf((int) value);
        });

        // selectedMaxLevel stays "" until a filter with a level is applied; until then the slider
        // starts at 0.
        if (!selectedMaxLevel.isEmpty()) {
            slider.setValue(Integer.parseInt(selectedMaxLevel));
        } else {
            slider.setValue(minLevelAll);
        }

        // Added after the initial setValue, so that call leaves tempSelectedMaxLevel as copied
        // above. It fires on drags and on later programmatic setValue calls, which matters for
        // Reset.
        slider.addOnChangeListener((slider1, value, fromUser) -> {//each change of the slider value
            tempSelectedMaxLevel = String.valueOf((int) value);
        });

        // All starts ticked only when every real rank id is in the applied list. With ranks 4, 7
        // and 9 and applied ids "4" and "7" it stays unticked, and an empty applied list also
        // leaves it unticked.
        boolean isAllChecked = true;
        ArrayList<CheckBox> checkBoxes = new ArrayList<>();
        // The All row goes first, so checkBoxes.get(0) is the All box in the listeners below.
        ArrayList<Rank> allRanksList = new ArrayList<>();
        Rank itemAll = new Rank(ALL_RANKS, ALL_RANKS_NAME);
        allRanksList.add(itemAll);
        allRanksList.addAll(allRanks);

        if (selectedRanksArray.size() == 0) {
            isAllChecked = false;
        } else {
            for (Rank rank : allRanksList) {
                if (rank.getId() != ALL_RANKS) {
                    if (!selectedRanksArray.contains(String.valueOf(rank.getId()))) {
                        isAllChecked = false;
                        break;
                    }
                }
            }
        }

        //add views for all ranks
        for (Rank rank : allRanksList) {
            View rankView = LayoutInflater.from(activity.get()).inflate(R.layout.row_item_chat_rank, null);

            MaterialCheckBox cbRank = rankView.findViewById(R.id.cb_chat_member_rank);
            // The rank id is kept as the box's tag; the listeners read it back with an int cast.
            cbRank.setText(rank.getText());
            cbRank.setTag(rank.getId());

            // Both listeners are rebuilt on each pass, but each one only uses the shared
            // checkBoxes list and fields, so the copies stored last serve every row once the loop
            // ends.
            selectAllListener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Detaches itself while it works so its own setChecked does not call back in,
                    // and re-attaches at the end.
                    buttonView.setOnCheckedChangeListener(null);
                    buttonView.setChecked(isChecked);

                    // Ticking ranks turns a "" level into "0", and clearing them turns "0" back
                    // into "". With the slider left at 0, the rank list and the level are
                    // therefore both set or both empty, which are the only two states Apply acts
                    // on.
                    if (isChecked) {
                        tempSelectedRanksArray.clear();
                        for (Rank rank : allRanks) {
                            tempSelectedRanksArray.add(Integer.toString(rank.getId()));
                        }

                        if (tempSelectedMaxLevel.equals("")) {
                            tempSelectedMaxLevel = "0";
                        }
                    } else {
                        tempSelectedRanksArray.clear();
                        if (tempSelectedMaxLevel.equals("0")) {
                            tempSelectedMaxLevel = "";
                        }
                    }

                    // Row boxes are set with their listener detached, so selectUniqueListener does
                    // not add each id again on top of the list filled above.
                    for (CheckBox cb : checkBoxes) {
                        if ((int) cb.getTag() != ALL_RANKS) {
                            cb.setOnCheckedChangeListener(null);
                            cb.setChecked(isChecked);
                            cb.setOnCheckedChangeListener(selectUniqueListener);
                        }
                    }

                    buttonView.setOnCheckedChangeListener(this);
                }
            };

            // Adds or removes one id and applies the same level rule as All. It then ticks All
            // exactly when the count equals allRanks' size: with 3 ranks, ticking the third one
            // ticks All.
            selectUniqueListener = (buttonView, isChecked) -> {
                int rankID = (int) buttonView.getTag();

                if (isChecked) {
                    tempSelectedRanksArray.add(String.valueOf(rankID));
                } else {
                    tempSelectedRanksArray.remove(String.valueOf(rankID));
                }

                if (tempSelectedRanksArray.size() > 0) {
                    if (tempSelectedMaxLevel.equals("")) {
                        tempSelectedMaxLevel = "0";
                    }
                } else {
                    if (tempSelectedMaxLevel.equals("0")) {
                        tempSelectedMaxLevel = "";
                    }
                }

                // All is updated with its listener detached, so the change does not clear or
                // refill the list just built.
                checkBoxes.get(0).setOnCheckedChangeListener(null);
                checkBoxes.get(0).setChecked(tempSelectedRanksArray.size() == allRanks.size());
                checkBoxes.get(0).setOnCheckedChangeListener(selectAllListener);
            };

            // Each box gets its checked state before a listener is attached, so setting up the
            // sheet does not touch the temp lists.
            if (rank.getId() == ALL_RANKS) {
                cbRank.setChecked(isAllChecked);
                cbRank.setOnCheckedChangeListener(selectAllListener);
            } else {
                if (selectedRanksArray.size() > 0) {
                    cbRank.setChecked(selectedRanksArray.contains(String.valueOf(rank.getId())));
                } else {
                    cbRank.setChecked(false);
                }
                cbRank.setOnCheckedChangeListener(selectUniqueListener);
            }

            llRanks.addView(rankView);
            checkBoxes.add(cbRank);
        }

        btnResetFilters.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View view) {
                // Clears every box with its listener detached and re-attaches the matching
                // listener by tag.
                for (CheckBox cb : checkBoxes) {
                    cb.setOnCheckedChangeListener(null);
                    cb.setChecked(false);
                    if ((int) cb.getTag() == ALL_RANKS) {
                        cb.setOnCheckedChangeListener(selectAllListener);
                    } else {
                        cb.setOnCheckedChangeListener(selectUniqueListener);
                    }
                }

                // Moving the slider fires its change listener, which sets the temp level to "0".
                // The temp level is cleared to "" only after this call; in the other order it
                // would end as "0".
                slider.setValue(minLevelAll);
                //reset the ranks array and the max level array
                tempSelectedRanksArray.clear();
                tempSelectedMaxLevel = "";
            }
        });

        btnApply.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View view) {
                // Nothing happens when nothing changed. The list comparison is order-sensitive, so
                // ticking the same ranks in another order counts as a change.
                if (!selectedRanksArray.equals(tempSelectedRanksArray) || !tempSelectedMaxLevel.equals(selectedMaxLevel)) {
                    //reset the array of ranks
                    selectedRanksArray.clear();
                    //add all values in the temp array to the main array
                    selectedRanksArray.addAll(tempSelectedRanksArray);
                    //reset the max level
                    selectedMaxLevel = tempSelectedMaxLevel;
                    //reset the String for ranks
                    selectedRanks = "";
                    // Ids are joined with ", ", so applied ids "4" and "7" give "4, 7".
                    StringBuilder temp_sb = new StringBuilder();
                    //concatenate all ranks
                    if (selectedRanksArray.size() > 0) {
                        for (int i = 0; i < selectedRanksArray.size(); i++) {
                            temp_sb.append(selectedRanksArray.get(i));
                            if (i < selectedRanksArray.size() - 1) {
                                temp_sb.append(", ");
                            }
                        }
                    }

                    selectedRanks = temp_sb.toString();

                    // Both empty reloads the unfiltered list, and both set runs the filtered
                    // request. A level with no rank matches neither branch and leaves the sheet
                    // open. For example, rank 7 ticked with the slider at 0 gives "7" and "0" and
                    // filters, while the slider at 3 with no rank only stores the values.
                    if (selectedRanks.isEmpty() && selectedMaxLevel.isEmpty()) {
                        if (bottomSheetNewRankDetails != null) {
                            bottomSheetNewRankDetails.dismiss();
                        }
                        if (bottomSheetNewGroupCreate != null) {
                            bottomSheetNewGroupCreate.dismiss();
                        }
                        onStartNewProcess();

                        bottomSheetFilters.dismiss();
                    } else if (!selectedRanks.isEmpty() && !selectedMaxLevel.isEmpty()) {
                        if (bottomSheetNewRankDetails != null) {
                            bottomSheetNewRankDetails.dismiss();
                        }
                        if (bottomSheetNewGroupCreate != null) {
                            bottomSheetNewGroupCreate.dismiss();
                        }
                        getFilteredMembers();

                        bottomSheetFilters.dismiss();
                    }
                }
            }
        });

        // A new filter sheet each time, titled "Filter".
        bottomSheetFilters = new CustomBottomSheetGenericView(activity.get(), "Filter", false, true, filtersView);
        bottomSheetFilters.show();
    }

    /**
     * This if for displaying the list of members which were filtered, which
     * will serve as the contacts/recipients, in the filtered members dialog.
     */
    private void displayFilteredMembersDialog(final ArrayList<ChatRankGroup> items) {
        //inflate our layout
        View filteredMembersView = LayoutInflater.from(activity.get()).inflate(R.layout.view_new_chat_filtered_members, null);
        ViewGroup vg = (ViewGroup) filteredMembersView;
        //set the font to all descenandants views
        StartupActivity.setFontForContainer(vg);
        StartupActivity.setAlphaToImages(vg);

        // A shallow copy, so the adapter's list is separate from the caller's list.
        ArrayList<ChatRankGroup> displayItems = new ArrayList<>(items);

        RecyclerView rvChatMembers = filteredMembersView.findViewById(R.id.rv_chat_ranks);
        // These three views go into fields for updateSelectedInFilteredMembersDialog.
        rvSelectedMembers = filteredMembersView.findViewById(R.id.rv_selected_chat_members);
        TextView tvCancelLabel = filteredMembersView.findViewById(R.id.tv_cancel_label);
        View viewSearch = filteredMembersView.findViewById(R.id.view_search);
        View viewNonSearch = filteredMembersView.findViewById(R.id.view_non_search);
        View rlSearchView = filteredMembersView.findViewById(R.id.rl_search_view);
        View viewAction = filteredMembersView.findViewById(R.id.view_action);
        View rlFilter = filteredMembersView.findViewById(R.id.rl_filter);
        ImageView ivMemberCheckAll = filteredMembersView.findViewById(R.id.iv_member_check_all);
        TextView tvLabel = filteredMembersView.findViewById(R.id.tv_label);
        TextView tvNext = filteredMembersView.findViewById(R.id.tv_next);
        ImageView imgIconSearch = filteredMembersView.findViewById(R.id.img_icon_search);
        ImageView imgIconSearchCheck = filteredMembersView.findViewById(R.id.img_icon_search_check);
        CustomEditText etSearchList = filteredMembersView.findViewById(R.id.et_search_list);
        parentSelectedMembers = filteredMembersView.findViewById(R.id.ll_selected_member_parent);
        tvCountSelected = filteredMembersView.findViewById(R.id.tv_count_selected);

        viewAction.setVisibility(View.VISIBLE);
        ivMemberCheckAll.setVisibility(View.GONE);
        parentSelectedMembers.setVisibility(View.GONE);

        if (selectedIndividualReps.size() > 0) {
            parentSelectedMembers.setVisibility(View.VISIBLE);
        }

        tvCountSelected.setText(String.format(SELECTED_LBL, selectedIndividualReps.size()));

        tvCancelLabel.setText(LocStringUtil.getString(activity.get(), R.string.CANCEL_LBL2_TAG));

        tvLabel.setText(LocStringUtil.getString(activity.get(), R.string.CANCEL_LBL2_TAG));
        etSearchList.setHint(LocStringUtil.getString(activity.get(), R.string.NAME_LBL_TAG));
        etSearchList.setTextColor(Color.BLACK);
        tvLabel.setTextColor(Color.BLACK);
        tvLabel.setAllCaps(false);

        ImageViewCompat.setImageTintList(imgIconSearch, ColorStateList.valueOf(ContextCompat.getColor(activity.get(), R.color.ltGray6)));
        ImageViewCompat.setImageTintList(imgIconSearchCheck, ColorStateList.valueOf(ContextCompat.getColor(activity.get(), R.color.ltGray6)));

        rvSelectedMembers.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                                       @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                int space = Lib.convertDpToPixel(activity.get(), 8);
                int verticalSpace = Lib.convertDpToPixel(activity.get(), 4);

                outRect.right = space;
                outRect.top = verticalSpace;
                outRect.bottom = verticalSpace;

                if (parent.getChildAdapterPosition(view) == 0) {
                    outRect.left = space * 2;
                } else {
                    if (parent.getAdapter() != null) {
                        if (parent.getAdapter().getItemCount() - 1 == parent.getChildAdapterPosition(view)) {
                            outRect.right = space * 2;
                        }
                    }
                }
            }
        });

        // Tapping a rank group loads that rank's members and opens the per-rank sheet.
        ChatRankGroupListAdapter adapter = new ChatRankGroupListAdapter(rankGroup -> getRepsFromRank(rankGroup.getRank()));
        rvChatMembers.setHasFixedSize(true);
        rvChatMembers.setLayoutManager(new LinearLayoutManager(activity.get()));
        rvChatMembers.setAdapter(adapter);

        adapter.setChatList(displayItems);

        etSearchList.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                String searchText = etSearchList.getText().toString().trim();
                adapter.filter(searchText);

                return true;
            } else {
                return false;
            }
        });

        etSearchList.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (etSearchList.length() > 0) {
                    imgIconSearchCheck.setVisibility(View.VISIBLE);
                } else {
                    imgIconSearchCheck.setVisibility(View.GONE);
                }

                String searchText = etSearchList.getText().toString().trim();

                adapter.filter(searchText);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        tvNext.setOnClickListener(new OnOneClickListener() {//create chat button
            @Override
            public void onOneClick(View view) {
                // Rank groups take precedence. Once any exist they go to the naming sheet, even a
                // single group of one member; individual picks are used only when no group exists.
                if (repsPerRanks.size() > 0) {//create new chat with all rank groups if not empty
                    displayNewChatGroupCreateDialog(repsPerRanks);
                } else if (selectedIndividualReps.size() != 0) {//otherwise use the individually selected members
                    if (selectedIndividualReps.size() == 1) {//just create the chat with the one member
                        ChatMember newMember = selectedIndividualReps.get(0);
                        String groupName = newMember.getFirstName() + " " + newMember.getLastName();
                        onCreateChat(getLoginIdList(selectedIndividualReps), groupName);
                    } else if (selectedIndividualReps.size() > 1) {
                        ArrayList<ChatRankGroup> rankGroups = new ArrayList<>();

                        Rank rank = new Rank(INDIVIDUAL_GROUP_ID, INDIVIDUAL_GROUP_NAME);
                        rankGroups.add(new ChatRankGroup(rank, selectedIndividualReps));

                        displayNewChatGroupCreateDialog(rankGroups);
                    }
                }
            }
        });

        rlFilter.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View view) {
                displayFilterDialog();
            }
        });

        tvCancelLabel.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View view) {
                onEndProcess();
            }
        });

        imgIconSearchCheck.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View view) {
                cancelSearch(etSearchList, false);
            }
        });

        viewAction.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View view) {
                cancelSearch(etSearchList, true);
                bottomSheetMain.isKeyBoardOpen(false);

                viewSearch.setVisibility(View.INVISIBLE);
                viewNonSearch.setVisibility(View.VISIBLE);
            }
        });

        rlSearchView.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View view) {
                viewSearch.setVisibility(View.VISIBLE);
                viewNonSearch.setVisibility(View.GONE);
                bottomSheetMain.isKeyBoardOpen(true);

                new Handler().postDelayed(() -> {
                    etSearchList.requestFocus();
                    etSearchList.setFocusableInTouchMode(true);
                    InputMethodManager imm = (InputMethodManager) activity.get().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null)
                        imm.showSoftInput(etSearchList, InputMethodManager.SHOW_FORCED);
                }, 600);
            }
        });

        // Starts in individual mode, showing the picks made in the all-members list.
        updateSelectedInFilteredMembersDialog(false);

        // Reuses the main sheet, replacing the all-members content with this view.
        if (bottomSheetMain != null) {
            bottomSheetMain.updateView(null, false, false, filteredMembersView);
        } else
            bottomSheetMain = new CustomBottomSheetGenericView(activity.get(), null, false, false, filteredMembersView);

        if (!bottomSheetMain.isShowing()) {
            bottomSheetMain.show();
        }
    }

    /**
     * This will display the list of contacts/recipients per specific rank.
     */
    private void displayRepsFromRankDialog(final Rank rank) {
        // Needs membersFromRank filled by the caller before this runs. getRepsFromRank does that
        // for rank groups and for the Individuals group.
        //inflate our layout
        View selectMembersView = LayoutInflater.from(activity.get()).inflate(R.layout.view_new_chat_select_members, null);
        ViewGroup vg = (ViewGroup) selectMembersView;
        //set the font to all descenandants views
        StartupActivity.setFontForContainer(vg);
        StartupActivity.setAlphaToImages(vg);

        RecyclerView rvChatMembers = selectMembersView.findViewById(R.id.rv_chat_members);
        TextView tvCancelLabel = selectMembersView.findViewById(R.id.tv_cancel_label);
        View viewSearch = selectMembersView.findViewById(R.id.view_search);
        View viewNonSearch = selectMembersView.findViewById(R.id.view_non_search);
        View rlSearchView = selectMembersView.findViewById(R.id.rl_search_view);
        View viewAction = selectMembersView.findViewById(R.id.view_action);
        View rlFilter = selectMembersView.findViewById(R.id.rl_filter);
        ImageView ivMemberCheckAll = selectMembersView.findViewById(R.id.iv_member_check_all);
        View llSelectedMemberParent = selectMembersView.findViewById(R.id.ll_selected_member_parent);
        TextView tvLabel = selectMembersView.findViewById(R.id.tv_label);
        TextView tvNext = selectMembersView.findViewById(R.id.tv_next);
        ImageView imgIconSearch = selectMembersView.findViewById(R.id.img_icon_search);
        ImageView imgIconSearchCheck = selectMembersView.findViewById(R.id.img_icon_search_check);
        CustomEditText etSearchList = selectMembersView.findViewById(R.id.et_search_list);
        TextView tvCountSelected = selectMembersView.findViewById(R.id.tv_count_selected);
        TextView tv_title_dialog = selectMembersView.findViewById(R.id.tv_title_dialog);
        View rlProgress = selectMembersView.findViewById(R.id.rl_progress);

        viewAction.setVisibility(View.VISIBLE);
        // This sheet shows the check-all icon and hides the filter button that the same layout
        // offers.
        ivMemberCheckAll.setVisibility(View.VISIBLE);
        llSelectedMemberParent.setVisibility(View.GONE);
        rlFilter.setVisibility(View.GONE);
        // Tag 0 or 1 records whether check-all is on, and the icon image is switched along with
        // it.
        ivMemberCheckAll.setTag(0);
        currentIndexPerRank = 1;

        selectedMembersFromRank = new ArrayList<>();
        tempSelectedMembersFromRank = new ArrayList<>();

        // membersWithLabel sorts membersFromRank in place by name before adding headers.
        ArrayList<Object> membersFromRankList = membersWithLabel(membersFromRank);
        tv_title_dialog.setText(rank.getText());

        // selectedMembersFromRank becomes the group's own reps list, not a copy. Edits go to
        // tempSelectedMembersFromRank instead, so Cancel leaves the group as it was.
        for (ChatRankGroup item : repsPerRanks) {
            if (item.getRank().getId() == rank.getId()) {
                selectedMembersFromRank = item.getReps();
                break;
            }
        }

        // Covers a group whose reps list is null.
        if (selectedMembersFromRank == null) {
            selectedMembersFromRank = new ArrayList<>();
        }

        tempSelectedMembersFromRank.addAll(selectedMembersFromRank);

        // Starts at the earlier picks. Without any, the check-all click below sets the real count.
        tvCountSelected.setText(String.format(SELECTED_LBL, tempSelectedMembersFromRank.size()));

        // The next button reads "Done" here: it stores picks rather than creating a chat.
        tvNext.setText(DONE_LBL);

        tvCancelLabel.setText(LocStringUtil.getString(activity.get(), R.string.CANCEL_LBL2_TAG));

        tvLabel.setText(LocStringUtil.getString(activity.get(), R.string.CANCEL_LBL2_TAG));
        etSearchList.setHint(LocStringUtil.getString(activity.get(), R.string.NAME_LBL_TAG));
        etSearchList.setTextColor(Color.BLACK);
        tvLabel.setTextColor(Color.BLACK);
        tvLabel.setAllCaps(false);

        ImageViewCompat.setImageTintList(imgIconSearch, ColorStateList.valueOf(ContextCompat.getColor(activity.get(), R.color.ltGray6)));
        ImageViewCompat.setImageTintList(imgIconSearchCheck, ColorStateList.valueOf(ContextCompat.getColor(activity.get(), R.color.ltGray6)));

        etSearchList.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                String searchText = etSearchList.getText().toString().trim();
                adapterMembersPerRank.filter(searchText);

                return true;
            } else {
                return false;
            }
        });

        etSearchList.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (etSearchList.length() > 0) {
                    imgIconSearchCheck.setVisibility(View.VISIBLE);
                } else {
                    imgIconSearchCheck.setVisibility(View.GONE);
                }

                String searchText = etSearchList.getText().toString().trim();

                if (adapterMembersPerRank != null) {
                    adapterMembersPerRank.filter(searchText);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // Off to on adds each loaded member with HasApp 1 who is not yet picked. With 5 loaded
        // members, 3 of them with the app and none picked, the count becomes "(3 selected)". When
        // no member qualifies, the tag and icon stay off. On to off clears every pick.
        ivMemberCheckAll.setOnClickListener(view -> {
            int tagNum = (int) ivMemberCheckAll.getTag();

            if (tagNum == 1) {
                ivMemberCheckAll.setTag(0);
                ivMemberCheckAll.setImageResource(R.drawable.ic_non_selected);
                adapterMembersPerRank.checkAll(0);
                tvCountSelected.setText(String.format(SELECTED_LBL, 0));
                tempSelectedMembersFromRank.clear();
            } else {
                for (ChatMember member : membersFromRank) {
                    if (member.getHasApp() == 1 && !tempSelectedMembersFromRank.contains(member)) {
                        tempSelectedMembersFromRank.add(member);
                    }
                }

                if (tempSelectedMembersFromRank.size() > 0) {
                    ivMemberCheckAll.setTag(1);
                    ivMemberCheckAll.setImageResource(R.drawable.ic_check_selection);
                    adapterMembersPerRank.checkAll(1);
                    tvCountSelected.setText(String.format(SELECTED_LBL, tempSelectedMembersFromRank.size()));
                }
            }
        });

        // Writes the working picks back into repsPerRanks. The Individuals group, filled from
        // selectedIndividualReps and kept at index 0, stays only while this rank has picks and
        // individual picks exist; otherwise it is removed. The rank group is then created,
        // refilled or removed. When this sheet is for the Individuals group itself, both lookups
        // find the same group and the rank step runs last, so this sheet's picks win.
        tvNext.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View view) {
                ChatRankGroup groupTemp = null;
                ChatRankGroup groupTempIndividual = null;

                //check if the rank and the individuals are already added to repsPerRanks
                for (ChatRankGroup item : repsPerRanks) {
                    if (item.getRank().getId() == rank.getId()) {
                        groupTemp = item;
                        break;
                    }
                }

                for (ChatRankGroup item : repsPerRanks) {
                    if (item.getRank().getId() == INDIVIDUAL_GROUP_ID) {
                        groupTempIndividual = item;
                        break;
                    }
                }


                if (tempSelectedMembersFromRank.size() > 0
                        && selectedIndividualReps.size() > 0
                ) {
                    if (groupTempIndividual == null) {
                        ChatRankGroup grp = new ChatRankGroup(new Rank(INDIVIDUAL_GROUP_ID, INDIVIDUAL_GROUP_NAME), selectedIndividualReps);
                        repsPerRanks.add(0, grp);
                    } else {
                        groupTempIndividual.getReps().clear();
                        groupTempIndividual.getReps().addAll(selectedIndividualReps);
                    }
                } else {//remove on individual reps
                    if (groupTempIndividual != null) {
                        repsPerRanks.remove(groupTempIndividual);
                    }
                }

                if (tempSelectedMembersFromRank.size() > 0) {
                    // Both branches take the filter sheet's working rank ids, as a new list, as
                    // the applied list.
                    selectedRanksArray = new ArrayList<>(tempSelectedRanksArray);

                    if (groupTemp == null) {
                        // A copy, so later edits of the working list do not reach the stored
                        // group.
                        ChatRankGroup grp = new ChatRankGroup(rank, new ArrayList<ChatMember>(tempSelectedMembersFromRank));
                        repsPerRanks.add(grp);
                    } else {
                        groupTemp.getReps().clear();
                        groupTemp.getReps().addAll(tempSelectedMembersFromRank);
                    }
                } else {
                    selectedRanksArray = new ArrayList<>(tempSelectedRanksArray);

                    if (groupTemp != null) {//remove on ranks
                        repsPerRanks.remove(groupTemp);
                    }
                }

                // Refreshes the filtered sheet's strip: rank mode while any group remains,
                // individual mode otherwise.
                onUpdateMembersFromGroupSelected();

                bottomSheetNewRankDetails.dismiss();
            }
        });

        // Cancel closes without writing back.
        tvCancelLabel.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View view) {
                bottomSheetNewRankDetails.dismiss();
            }
        });

        imgIconSearchCheck.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View view) {
                cancelSearch(etSearchList, false);
            }
        });

        viewAction.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View view) {
                cancelSearch(etSearchList, true);
                bottomSheetNewRankDetails.isKeyBoardOpen(false);

                viewSearch.setVisibility(View.INVISIBLE);
                viewNonSearch.setVisibility(View.VISIBLE);
            }
        });

        rlSearchView.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View view) {
                viewSearch.setVisibility(View.VISIBLE);
                viewNonSearch.setVisibility(View.GONE);
                bottomSheetNewRankDetails.isKeyBoardOpen(true);

                new Handler().postDelayed(() -> {
                    etSearchList.requestFocus();
                    etSearchList.setFocusableInTouchMode(true);
                    InputMethodManager imm = (InputMethodManager) activity.get().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null)
                        imm.showSoftInput(etSearchList, InputMethodManager.SHOW_FORCED);
                }, 600);
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(activity.get(), LinearLayoutManager.VERTICAL, false);
        rvChatMembers.setLayoutManager(layoutManager);
        // Each toggle updates the working picks and the check-all state. Check-all is on only when
        // the pick count equals the number of loaded members, headers not counted.
        adapterMembersPerRank = new ChatNewMembersListAdapter(activity.get(), member -> {
            if (member.getIsChecked() == 1) {//is selected
                tempSelectedMembersFromRank.add(member);
            } else {//unselected
                tempSelectedMembersFromRank.remove(member);
            }

            if (tempSelectedMembersFromRank.size() == membersFromRank.size()) {//all members of the rank are selected
                ivMemberCheckAll.setTag(1);
                ivMemberCheckAll.setImageResource(R.drawable.ic_check_selection);
            } else {
                ivMemberCheckAll.setTag(0);
                ivMemberCheckAll.setImageResource(R.drawable.ic_non_selected);
            }

            tvCountSelected.setText(String.format(SELECTED_LBL, tempSelectedMembersFromRank.size()));
        });

        //check all in the list of members selected in the filter options by the user, unless the
        // rank has earlier picks: then just those stay checked (further down)
        if (tempSelectedMembersFromRank.isEmpty()) {
            // The adapter already exists here, as the click calls checkAll on it; its list is set
            // further down.
            ivMemberCheckAll.performClick();
        }

        rvChatMembers.setHasFixedSize(true);
        rvChatMembers.setAdapter(adapterMembersPerRank);
        //get more members on scroll
        rvChatMembers.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {//1 -> started dragging, 2-> settling, 0 -> idle/ not scrolling
                super.onScrollStateChanged(recyclerView, newState);
                // Same paging rule as the all-members list, with this rank's id and the applied
                // level sent as filters.
                if (!recyclerView.canScrollVertically(1) && newState == RecyclerView.SCROLL_STATE_IDLE && maxIndexPerRank != currentIndexPerRank) {
                    currentIndexPerRank++;

                    Lib.ShowProgress(activity.get());
                    getMembers(currentIndexPerRank, selectedMaxLevel, Integer.toString(rank.getId()), new RepsListener() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            Lib.RemoveProgress();
                            try {
                                MembersInfo membersInfo = parseMembersInfo(response);
                                maxIndexPerRank = membersInfo.getMaxIndex();
                                // membersFromRank grows page by page, so check-all also covers
                                // newly loaded members.
                                membersFromRank.addAll(membersInfo.getMemberList());

                                // Headers are rebuilt from the whole accumulated list, so each
                                // letter appears once across pages, and the list shown is replaced.
                                ArrayList<Object> membersAlpha = membersWithLabel(membersFromRank);

                                for (ChatMember fromSelectedMemberPerLevel : tempSelectedMembersFromRank) {
                                    if (membersAlpha.contains(fromSelectedMemberPerLevel)) {
                                        int indexTemp = membersAlpha.indexOf(fromSelectedMemberPerLevel);
                                        ((ChatMember) membersAlpha.get(indexTemp)).setIsChecked(1);
                                    }
                                }

                                // Only a non-empty result moves the list, the footer and the
                                // scroll.
                                if (membersAlpha.size() > 0) {
                                    adapterMembersPerRank.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                                        @Override
                                        public void onChanged() {
                                            adapterMembersPerRank.unregisterAdapterDataObserver(this);
                                            layoutManager.scrollToPositionWithOffset(membersAlpha.size() - 1, 0);
                                        }
                                    });

                                    if (maxIndexPerRank != currentIndexPerRank) {
                                        rvChatMembers.setPadding(0, 0, 0, Lib.convertDpToPixel(activity.get(), 31));
                                        rlProgress.setVisibility(View.VISIBLE);
                                    } else {
                                        rvChatMembers.setPadding(0, 0, 0, 0);
                                        rlProgress.setVisibility(View.GONE);
                                    }

                                    adapterMembersPerRank.setMemberList(membersAlpha);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Lib.RemoveProgress();

                                currentIndexPerRank--;

                                Snackbar.make(bottomSheetMain.rootView, "Could not load more members", Snackbar.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onError(String message) {
                            Lib.RemoveProgress();
                            currentIndexPerRank--;

                            Snackbar.make(bottomSheetNewRankDetails.rootView, "Could not load more members", Snackbar.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });

        //check all the previous selected
        if (tempSelectedMembersFromRank.size() > 0) {
            for (ChatMember fromSelectedMemberPerLevel : tempSelectedMembersFromRank) {
                if (membersFromRankList.contains(fromSelectedMemberPerLevel)) {
                    int indexTemp = membersFromRankList.indexOf(fromSelectedMemberPerLevel);
                    ((ChatMember) membersFromRankList.get(indexTemp)).setIsChecked(1);
                }
            }
        }

        if (maxIndexPerRank != currentIndexPerRank) {
            rvChatMembers.setPadding(0, 0, 0, Lib.convertDpToPixel(activity.get(), 31));
            rlProgress.setVisibility(View.VISIBLE);
        } else {
            rvChatMembers.setPadding(0, 0, 0, 0);
            rlProgress.setVisibility(View.GONE);
        }

        adapterMembersPerRank.setMemberList(membersFromRankList);

        // A new per-rank sheet each time it opens, stored so Done, Cancel and search can reach it.
        bottomSheetNewRankDetails = new CustomBottomSheetGenericView(activity.get(), null, false, false, selectMembersView);
        bottomSheetNewRankDetails.show();
    }

    /**
     * Updates or reloads the selected ranks and members to selected in the filtered members dialog
     */
    private void onUpdateMembersFromGroupSelected() {
        updateSelectedInFilteredMembersDialog(repsPerRanks.size() > 0);
    }

    /**
     * this is for invoking the chat methods of starting the creation of the chat
     *
     * @param recipients the list of recipients for the chat
     * @param groupName  the name of the chat
     */
    private void onCreateChat(List<String> recipients, String groupName) {
        // The listener receives the ids before onStop clears it. getLoginIdList built a new list,
        // so the ids outlive the clearing.
        if (listener != null) {
            listener.onSelectedReps(recipients, groupName);
        }

        if (bottomSheetFilters != null) {
            bottomSheetFilters.dismiss();
        }
        if (bottomSheetNewGroupCreate != null) {
            bottomSheetNewGroupCreate.dismiss();
        }
        if (bottomSheetNewRankDetails != null) {
            bottomSheetNewRankDetails.dismiss();
        }
        if (bottomSheetMain != null) {
            bottomSheetMain.dismiss();
        }

        onStop();
    }

    /**
     * Hides the progress dialog and displays the error message when loading the chat members
     */
    private void onErrorResponse() {
        // The OK button expects the clicked view's tag to hold the Dialog it cancels.
        Lib.RemoveProgress();
        Lib.ShowAlertDialog(activity.get(), null, LocStringUtil
                .getString(activity.get(), R.string.ERROR_MSG), LocStringUtil
                .getString(activity.get(), R.string.OK_LBL_TAG), view -> {
            Dialog dialog = (Dialog) view.getTag();
            dialog.cancel();
        });
    }

    /**
     * This is for requesting for the next page of members for the list.
     *
     * @param pageNumber   the page number or batch/category of the result
     * @param maxLevel     a value on the maximum level of the filter or search
     * @param selectedRank the key rank for the request to identify how which rank or category of ranks will the filter or query the result with
     */
    private void getMembers(int pageNumber, String maxLevel, String selectedRank, RepsListener listener) {
        // Page, rank string and level go into the message, along with the fixed code 114. Null
        // rank and level request the unfiltered list, and getFilteredMembers passes page -1.
        RequestObject requestObject = new RequestObject(ChatMembersMessage.create(pageNumber, selectedRank, maxLevel), 114);

        serviceApiHelperChatMembers = ServiceApiHelper.getInstance(activity.get());
        // The listener used in these callbacks is the RepsListener parameter, which hides the
        // field of the same name. An HTTP failure reaches onError with a null message.
        serviceApiHelperChatMembers.enqueue(requestObject, false, new ServiceApiHelper.CallBack<JSONObject>() {
            @Override
            public void onMsgReceive(JSONObject response) {
                if (listener != null) {
                    listener.onSuccess(response);
                }
            }

            @Override
            public void onMsgFailure(String message) {
                if (listener != null) {
                    listener.onError(message);
                }
            }

            @Override
            public void onHttpFailure() {
                if (listener != null) {
                    listener.onError(null);
                }
            }
        });
    }

    /**
     * For getting the members of the specific rank
     *
     * @param rank the rank for the request to identify how which rank or category of ranks will the filter or query the result with
     */
    private void getRepsFromRank(final Rank rank) {
        // Individuals needs no request: the sheet works on a copy of the current individual picks,
        // and nothing opens when there are none.
        if (rank.getId() == INDIVIDUAL_GROUP_ID) {
            //just display the individual members selected
            if (selectedIndividualReps.size() > 0) {
                membersFromRank = new ArrayList<>(selectedIndividualReps);
                if (membersFromRank.size() > 0) {
                    displayRepsFromRankDialog(rank);
                }
            }
        } else {
            // The rank's first page, whichever rank was paged before.
            currentIndexPerRank = 1;
            Lib.ShowProgress(activity.get());
            // Only a non-empty first page opens the sheet, so an empty rank shows nothing. A parse
            // failure brings up the error alert.
            getMembers(currentIndexPerRank, selectedMaxLevel, Integer.toString(rank.getId()), new RepsListener() {
                @Override
                public void onSuccess(JSONObject response) {
                    Lib.RemoveProgress();
                    try {
                        MembersInfo parsedData = parseMembersInfo(response);
                        maxIndexPerRank = parsedData.getMaxIndex();
                        membersFromRank = parsedData.getMemberList();

                        if (membersFromRank.size() > 0) {
                            displayRepsFromRankDialog(rank);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        onErrorResponse();
                    }
                }

                @Override
                public void onError(String message) {
                    onErrorResponse();
                }
            });
        }

    }

    /**
     * Initiating the first request of all members
     */
    private void getAllMembers() {
        // The first page, also when the list was paged before a filter reset.
        currentIndexAll = 1;
        Lib.ShowProgress(activity.get());
        getMembers(currentIndexAll, null, null, new RepsListener() {
            @Override
            public void onSuccess(JSONObject response) {
                Lib.RemoveProgress();
                try {
                    MembersInfo membersInfo = parseMembersInfo(response);

                    // Only the first response sets the slider top and the rank rows; later pages
                    // update only maxIndexAll.
                    maxIndexAll = membersInfo.getMaxIndex();
                    maxLevelAll = membersInfo.getMaxLevel();
                    totalPerRequest = membersInfo.getMemberCount();
                    allRanks = membersInfo.getRanks();
                    ArrayList<Object> membersAlpha = membersInfo.getMemberListWithAlphabet();

                    // An empty first page leaves no sheet on screen.
                    if (membersAlpha.size() > 0) {
                        displayNewChatDialog(membersAlpha);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    onErrorResponse();
                }
            }

            @Override
            public void onError(String message) {
                onErrorResponse();
            }
        });
    }

    /**
     * Initiating the first request of the filtered members
     */
    private void getFilteredMembers() {
        Lib.ShowProgress(activity.get());
        // One request fetches all filtered members; the result is grouped, not paged.
        getMembers(-1, selectedMaxLevel, selectedRanks, new RepsListener() {
            @Override
            public void onSuccess(JSONObject response) {
                Lib.RemoveProgress();
                try {
                    MembersInfo parsedData = parseMembersInfo(response);
                    ArrayList<ChatMember> filteredMembers = parsedData.getMemberList();
                    ArrayList<ChatRankGroup> items = new ArrayList<>();

                    // Sorts by the Rank string with String.compareTo.
                    Collections.sort(filteredMembers, (chatMember, t1) -> chatMember.getRank().compareTo(t1.getRank()));

                    //automatically sorted the rank group based on the allRanks items.
                    for (Rank rank : allRanks) {
                        String rankId = Integer.toString(rank.getId());

                        // Only ranks in the applied list become groups, in allRanks order, and a
                        // selected rank with no members still gets an empty group.
                        if (!selectedRanksArray.contains(rankId)) {
                            continue;
                        }

                        ArrayList<ChatMember> selectedMembers = new ArrayList<>();

                        for (ChatMember member : filteredMembers) {
                            if (member.getRank() != null) {
                                if (!member.getRank().isEmpty()) {
                                    // A Rank value that is not an integer throws here, and the
                                    // catch shows the error alert.
                                    if (Integer.parseInt(member.getRank()) == rank.getId()) {
                                        selectedMembers.add(member);
                                    }
                                }
                            }
                        }

                        items.add(new ChatRankGroup(rank, selectedMembers));
                    }

                    // The sheet opens when at least one group exists, even if every group is
                    // empty.
                    if (items.size() > 0) {
                        displayFilteredMembersDialog(items);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    onErrorResponse();
                }
            }

            @Override
            public void onError(String message) {
                onErrorResponse();
            }
        });
    }

    /**
     * Shows in the filtered members dialog either the selected rank groups or the individually selected members.
     */
    private void updateSelectedInFilteredMembersDialog(boolean isRankGroupsDisplay) {
        // Does nothing until displayFilteredMembersDialog has stored its views.
        if (rvSelectedMembers != null) {
            if (isRankGroupsDisplay) {
                // The count is the sum of all groups' members, so Individuals with 2 and one rank
                // with 3 show "(5 selected)".
                int count = 0;
                for (ChatRankGroup item : repsPerRanks) {
                    count += item.getReps().size();
                }

                if (repsPerRanks.size() > 0) {
                    parentSelectedMembers.setVisibility(View.VISIBLE);
                } else {
                    parentSelectedMembers.setVisibility(View.GONE);
                }

                tvCountSelected.setText(String.format(SELECTED_LBL, count));

                // A new adapter on each call; tapping a group chip reopens that group's per-rank
                // sheet.
                ChatCategorySelectedListAdapter adapterCategorySelected = new ChatCategorySelectedListAdapter(rankGroup -> {
                    if (repsPerRanks.size() == 0) {
                        parentSelectedMembers.setVisibility(View.GONE);
                    }
                    getRepsFromRank(rankGroup.getRank());
                });


                rvSelectedMembers.setHasFixedSize(true);
                rvSelectedMembers.setLayoutManager(new LinearLayoutManager(activity.get(), (LinearLayoutManager.HORIZONTAL), false));
                rvSelectedMembers.setAdapter(adapterCategorySelected);
                adapterCategorySelected.setChatRankGroupList(repsPerRanks);
            } else {
                if (selectedIndividualReps.size() > 0) {
                    parentSelectedMembers.setVisibility(View.VISIBLE);
                } else {
                    parentSelectedMembers.setVisibility(View.GONE);
                }

                // A local adapter, separate from the field of the same name. Removing a chip here
                // takes the member out of selectedIndividualReps and updates the count and strip.
                ChatNewMembersSelectedListAdapter adapterAllMembersSelected = new ChatNewMembersSelectedListAdapter(activity.get(), member -> {//on clicked closed selected member in the list
                    selectedIndividualReps.remove(member);

                    if (selectedIndividualReps.size() == 0) {
                        parentSelectedMembers.setVisibility(View.GONE);
                    }

                    tvCountSelected.setText(String.format(SELECTED_LBL, selectedIndividualReps.size()));
                });

                rvSelectedMembers.setHasFixedSize(true);
                rvSelectedMembers.setLayoutManager(new LinearLayoutManager(activity.get(), (LinearLayoutManager.HORIZONTAL), false));
                rvSelectedMembers.setAdapter(adapterAllMembersSelected);
                adapterAllMembersSelected.setMemberList(selectedIndividualReps);
            }
        }
    }

    /**
     * For classifying the alphabetical of the members starting with a char.
     */
    private ArrayList<Object> membersWithLabel(ArrayList<ChatMember> memberList) {
        ArrayList<Object> membersWithAlphabet = new ArrayList<>();

        // Sorts the caller's list in place by lowercase "first last", then puts an upper-case
        // initial string before the first member with that initial. For example, Bob, Ann, adam
        // becomes "A", adam, Ann, "B", Bob. An empty first name throws
        // StringIndexOutOfBoundsException at charAt(0).
        Collections.sort(memberList, (chatMember, t1) ->
                (chatMember.getFirstName().toLowerCase() + " " + chatMember.getLastName().toLowerCase())
                        .compareTo(t1.getFirstName().toLowerCase() + " " + t1.getLastName().toLowerCase()));

        for (int a = 0; a < memberList.size(); a++) {
            ChatMember member = memberList.get(a);
            String initial = String.valueOf(member.getFirstName().charAt(0));

            initial = initial.toUpperCase();

            // contains checks the whole list, so each letter is added once per call.
            if (!membersWithAlphabet.contains(initial.toUpperCase())) {
                membersWithAlphabet.add(initial);
            }

            membersWithAlphabet.add(member);
        }
        return membersWithAlphabet;
    }

    /**
     * For parsing the {@link MembersInfo}
     *
     * @param response the json response result after completing a request for the list of members
     */
    private MembersInfo parseMembersInfo(JSONObject response) throws Exception {
        ArrayList<Object> membersAlpha = new ArrayList<>();
        ArrayList<ChatMember> memberList = new ArrayList<>();
        ArrayList<Rank> ranksList = new ArrayList<>();
        int maxIndex = 0;
        int memberCount = 0;
        int maxLevel = 0;

        // A missing MaxIndex leaves 0.
        if (response.has("MaxIndex")) {
            maxIndex = response.getInt("MaxIndex");
        }

        JSONArray membersJsonArray;

        if (response.has("Members")) {
            membersJsonArray = response.getJSONArray("Members");

            if (membersJsonArray.length() > 0) {
                for (int a = 0; a < membersJsonArray.length(); a++) {
                    String firstName = "";
                    String lastName = "";
                    String loginID = "";
                    String image = "";
                    String rank = "";
                    int level = 0, hasApp = 0;

                    JSONObject member = membersJsonArray.getJSONObject(a);

                    // Each field is read on its own: a missing or mistyped one is logged and keeps
                    // its default ("" or 0), and the member is still added.
                    try {
                        firstName = member.getString("FirstName");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        lastName = member.getString("LastName");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        loginID = member.getString("LoginId");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        image = member.getString("Image");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        hasApp = member.getInt("HasApp");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        level = member.getInt("Level");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        rank = member.getString("Rank");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    memberList.add(new ChatMember(firstName, lastName, loginID, image, hasApp, level, rank));
                }

                //classify alphabet if firstname
                membersAlpha = membersWithLabel(memberList);

                memberCount = memberList.size();
            }
        }

        //parse ranks
        if (response.has("Ranks")) {
            // Ranks are mapped by Gson one object at a time and then sorted by Rank's own
            // ordering. A failure part-way is logged and keeps the ranks read before it, unsorted.
            try {
                JSONArray rankListJsonArray = response.getJSONArray("Ranks");
                for (int a = 0; a < rankListJsonArray.length(); a++) {
                    JSONObject object = rankListJsonArray.getJSONObject(a);
                    ranksList.add(new Gson().fromJson(object.toString(), Rank.class));
                }
                Collections.sort(ranksList);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //parse max level
        if (response.has("MaxLevel")) {
            // A missing MaxLevel leaves 0.
            maxLevel = response.getInt("MaxLevel");
        }

        return new MembersInfo(ranksList, memberList, membersAlpha, maxIndex, maxLevel, memberCount);
    }

    /**
     * For getting set of loginIDs based from the list of {@link ChatMember}
     *
     * @param members the list of members which is will be transformed and be the recipient of the chat
     */
    private List<String> getLoginIdList(ArrayList<ChatMember> members) {
        // Keeps the order and every entry of members, duplicates included.
        List<String> list = new ArrayList<>();
        for (ChatMember item : members) {
            list.add(item.getLoginId());
        }
        return list;
    }

    /**
     * For clearing the search edit text containing the query which for searching of the member by name and hides the keyboard
     */
    private void cancelSearch(CustomEditText etSearchList, boolean withKeyBoard) {
        // Only leaving search hides the keyboard; the clear icon keeps it up.
        if (withKeyBoard) {
            Lib.hideSoftKeyboard(activity.get(), etSearchList);
        }
        // Clearing the text fires the TextWatcher, which hides the clear icon and re-filters with
        // an empty query.
        etSearchList.setText("");
    }

    /**
     * Implemented by the caller. It is called once with the login ids and chat name, just before
     * the helper clears itself.
     */
    public interface NewChatFlowHelperListener {
        /**
         * Called when the members for the new chat are chosen
         *
         * @param loginIds  the login ids of the selected chat members
         * @param groupName the name of the chat
         */
        void onSelectedReps(List<String> loginIds, String groupName);
    }

    /**
     * Internal result hook for getMembers; onError gets a null message on HTTP failure.
     */
    private interface RepsListener {
        /**
         * When an event callback for getting the list of all members success
         *
         * @param response the json response result after completing a request for the list of members
         */
        void onSuccess(JSONObject response);

        /**
         * When an event callback for getting the list of all members fails
         *
         * @param message the error message
         */
        void onError(String message);
    }
}
