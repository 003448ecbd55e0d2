/*
 * Base activity that inflates the layout a subclass supplies and places fragments into a container
 * by tag. Both addFragment overloads go through showFragment. If a fragment is already registered
 * under the tag, it is only shown; otherwise the given one is added and, if asked, recorded on the
 * back stack under that same tag. The three-argument form always animates with the bottom-slide
 * and center-fade set, and the five-argument form uses the horizontal slides when animation is on.
 */
package com.lordavia.watermark.component;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.lordavia.watermark.R;

public abstract class FragmentBaseActivity extends MarkBaseActivity {
    protected abstract int getLayoutId();

    /**
     * If a fragment already exists under this tag, the passed one is ignored and no back-stack
     * entry is made. If neither exists, nothing is committed.
     */
    private void showFragment(int containerId, Fragment fragment, String tag, boolean addToBackStack,
                              boolean withTransition, boolean reversed) {
        Fragment existingFragment = getSupportFragmentManager().findFragmentByTag(tag);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (withTransition) {
            int animEnter = R.anim.slide_in_from_right;
            int animExit = R.anim.slide_out_to_left;
            int animPopEnter = R.anim.slide_in_from_left;
            int animPopExit = R.anim.slide_out_to_right;
            // reversed swaps the horizontal slides for a slide in from the bottom paired with a
            // fade to and from the center.
            if (reversed) {
                animEnter = R.anim.slide_pop_in_from_bottom;
                animExit = R.anim.fade_pop_out_to_center;
                animPopEnter = R.anim.fade_pop_in_from_center;
                animPopExit = R.anim.slide_pop_out_to_bottom;
            }
            transaction.setCustomAnimations(animEnter, animExit, animPopEnter, animPopExit);
        }
        if (existingFragment != null) {
            transaction.show(existingFragment).commit();
        } else if (fragment != null) {
            transaction.add(containerId, fragment, tag);
            if (addToBackStack) {
                // The back-stack entry takes the tag as its name, so later code can find the top
                // fragment from the entry name.
                transaction.addToBackStack(tag);
            }
            transaction.commit();
        }
    }

    /**
     * The cast is unchecked, so V is whatever type the caller expects, and a mismatch shows up as
     * a ClassCastException at the call site.
     */
    protected <V extends View> V findView(@IdRes int id) {
        return (V) findViewById(id);
    }

    protected void addFragment(int containerId, Fragment fragment, String tag) {
        showFragment(containerId, fragment, tag, true, true, true);
    }

    protected void addFragment(int containerId, Fragment fragment, String tag, boolean addToBackStack, boolean withTransition) {
        showFragment(containerId, fragment, tag, addToBackStack, withTransition, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflating here means that subclasses calling super.onCreate first can look up their
        // views right after it.
        setContentView(getLayoutId());
    }

}
