/*
 * Checks, under Robolectric, that the activity catalogue singleton resolves each type and subtype
 * pair the app names to a definition, and spot-checks the fields of a few of those definitions.
 */
package com.tellalio.android.argus.check_ins.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.api.model.ValueDefinition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The shipped activity catalogue: every kind of check-in the app names, found by type and subtype.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityDefinitionsProviderTest {

    @Test
    public void catalogueHoldsTheKindsTheAppNames() {
        ActivityDefinitionsProvider provider = ActivityDefinitionsProvider.getInstance();
        // Each row is a type then a subtype, and a null subtype asks for the type alone; on
        // failure the message is the pair joined by a slash, such as drink/water or weight/null.
        String[][] named = {{"sleepreport", null}, {"heartrate", null}, {"drink", "water"}, {"activity", "run"},
                {"activity", "running"}, {"activity", "walking"}, {"activity", "workout"}, {"weight", null},
                {"consumedcalories", null}, {"status", null}, {"food", null}, {"steps", null}, {"calories", null}};
        for (String[] kind : named) {
            assertNotNull(kind[0] + "/" + kind[1], provider.getActivityForType(kind[0], kind[1]));
        }
        // Upper and mixed case still find the water definition, so the lookup ignores case in both
        // type and subtype.
        ActivityDefinition water = provider.getActivityForType("DRINK", "Water");
        assertEquals("Water", water.getTitle());
        assertEquals("1", water.getTemplate().getValue());
        assertEquals(8, water.getGoal().getDefault());
        // A heart rate subtype the catalogue lacks still yields the heartrate definition, while
        // the unknown activity subtype below yields null, so the test expects these two types to
        // handle a missing subtype differently.
        assertEquals("heartrate", provider.getActivityForType("heartrate", "resting").getType());
        assertNull(provider.getActivityForType("activity", "unknown"));
        // Index 1 is the second value definition of a sleep report, which must be a duration.
        assertEquals(ValueDefinition.ValueType.DURATION, provider.getActivityForType("sleepreport", null).getValueDefinitions().get(1).getValueType());
        assertEquals(ValueDefinition.ValueType.WEIGHT, provider.getActivityForType("weight", null).getValueDefinitions().get(0).getValueType());
        assertTrue(provider.getActivityForType("sleepreport", null).providesInsightReports());
        assertEquals("GPS", provider.getActivityForType("activity", "walking").getCategory());
        assertEquals(ActivityDefinition.Group.HIDDEN, provider.getActivityForType("steps", null).getAndroidGroup());
    }
}
