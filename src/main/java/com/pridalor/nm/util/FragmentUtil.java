/*
 * Manages a stack of screens in one container. The stack is the manager's fragments in that
 * container that are not being removed, in manager order, with the last one on top. Every change
 * builds a transaction through begin, optionally with a fade, and goes through commit. commit runs
 * the transaction synchronously when it can and otherwise schedules it. remove, removeAll and
 * removeUntilClassName commit nothing when the stack is empty or nothing changes.
 */
package com.pridalor.nm.util;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.pridalor.nm.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The screens stacked in the one container R.id.fragment_container of activity_startup. The
 * boolean of add/replace/remove is "animated". Each change is executed at once, so getTop and a
 * following call already see it.
 */
public class FragmentUtil {

    public static void add(FragmentActivity activity, Fragment fragment, boolean animated) {
        add(activity, fragment, null, animated);
    }

    /**
     * Adds on top while the lower screens stay in the container; tag may be null.
     */
    public static void add(FragmentActivity activity, Fragment fragment, String tag, boolean animated) {
        FragmentTransaction transaction = begin(activity, animated);
        transaction.add(R.id.fragment_container, fragment, tag);
        commit(activity, transaction);
    }

    /** Removes every screen and shows this one. */
    public static void replace(FragmentActivity activity, Fragment fragment, boolean animated) {
        FragmentTransaction transaction = begin(activity, animated);
        transaction.replace(R.id.fragment_container, fragment);
        commit(activity, transaction);
    }

    /**
     * Animated by default.
     */
    public static void remove(FragmentActivity activity) {
        remove(activity, true);
    }

    /** Removes the top screen. */
    public static void remove(FragmentActivity activity, boolean animated) {
        // Top comes from getFragments, so a screen already being removed is skipped and the one
        // below it is removed instead.
        Fragment top = getTop(activity);
        if (top == null) return;
        FragmentTransaction transaction = begin(activity, animated);
        transaction.remove(top);
        commit(activity, transaction);
    }

    public static void removeAll(FragmentActivity activity) {
        List<Fragment> fragments = getFragments(activity);
        if (fragments.isEmpty()) return;
        // Never animated, unlike remove.
        FragmentTransaction transaction = begin(activity, false);
        for (Fragment fragment : fragments) {
            transaction.remove(fragment);
        }
        commit(activity, transaction);
    }

    /** Removes screens from the top until one of the given simple class name is on top; the bottom screen stays. */
    public static void removeUntilClassName(FragmentActivity activity, String className) {
        // Example: for stack A, B, C with className "B", C is removed and the loop stops. With a
        // name not in the stack, B and C go and A stays, since i never reaches 0.
        List<Fragment> fragments = getFragments(activity);
        // A transaction is begun even when nothing is removed; it is then simply never committed.
        FragmentTransaction transaction = begin(activity, true);
        boolean changed = false;
        for (int i = fragments.size() - 1; i > 0; i--) {
            // Only simple names are compared, so classes with the same simple name in different
            // packages both match.
            if (fragments.get(i).getClass().getSimpleName().equals(className)) break;
            transaction.remove(fragments.get(i));
            changed = true;
        }
        if (changed) commit(activity, transaction);
    }

    public static Fragment getTop(FragmentActivity activity) {
        // Returns null when the container is empty or the activity is null.
        List<Fragment> fragments = getFragments(activity);
        return fragments.isEmpty() ? null : fragments.get(fragments.size() - 1);
    }

    public static boolean amITop(FragmentActivity activity, Fragment fragment) {
        // A null fragment is never top, even when the stack is empty and getTop also returns null.
        return fragment != null && getTop(activity) == fragment;
    }

    /**
     * Leaving out isRemoving fragments means a screen that was just removed but is still fading no
     * longer counts as top.
     */
    private static List<Fragment> getFragments(FragmentActivity activity) {
        List<Fragment> result = new ArrayList<>();
        if (activity == null) return result;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment != null && fragment.getId() == R.id.fragment_container && !fragment.isRemoving()) {
                result.add(fragment);
            }
        }
        return result;
    }

    private static FragmentTransaction begin(FragmentActivity activity, boolean animated) {
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        if (animated) {
            // The platform fade-in applies to the entering screen and the fade-out to the leaving
            // one.
            transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        }
        return transaction;
    }

    private static void commit(FragmentActivity activity, FragmentTransaction transaction) {
        try {
            // Runs at once, even after state is saved, so callers can read the new stack right
            // away; any state loss is accepted.
            transaction.commitNowAllowingStateLoss();
        } catch (IllegalStateException e) {
            // called while the manager is executing another transaction: run it right after
            transaction.commitAllowingStateLoss();
        }
    }
}
