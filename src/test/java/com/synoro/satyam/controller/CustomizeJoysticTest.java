/*
 * Starts the Customize and Joystic screens under Robolectric and checks the start of each layout:
 * a title text, and for Joystic a row of two images that must each have a drawable.
 */
package com.synoro.satyam.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Customize and Joystic open and show their layouts. */
@RunWith(RobolectricTestRunner.class)
public class CustomizeJoysticTest {

    /**
     * Runs the activity through setup: create, start and resume. It then returns the first child
     * of the content frame, which is the root of the layout the activity set.
     */
    private static ViewGroup layout(Class<? extends Activity> screen) {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void eachOpensAndShowsItsLayout() {
        assertEquals("Customize", ((TextView) layout(Customize.class).getChildAt(0)).getText().toString());
        ViewGroup joystic = layout(Joystic.class);
        assertEquals("Button pictures", ((TextView) joystic.getChildAt(0)).getText().toString());
        // Joystic's second child is the group holding the two pictures; a null drawable on either
        // one fails the check.
        ViewGroup pictures = (ViewGroup) joystic.getChildAt(1);
        assertNotNull(((ImageView) pictures.getChildAt(0)).getDrawable());
        assertNotNull(((ImageView) pictures.getChildAt(1)).getDrawable());
    }
}
