/*
 * Checks the EventBusHelper wrappers around the default EventBus. A plain post reaches subscribers
 * that are already registered, a sticky post also reaches one that registers later, and
 * unregistering stops delivery to both.
 */
package ru.weltarel.wolfy.tv.androidstb;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.weltarel.wolfy.tv.androidstb.util.EventBusHelper;
import ru.weltarel.wolfy.tv.androidstb.util.events.HideUiEvent;

@RunWith(RobolectricTestRunner.class)
public class EventBusHelperTest {

    public static class Subscriber {
        final List<Integer> delays = new ArrayList<>();

        /**
         * sticky = true makes registration replay the last sticky HideUiEvent, which is how the
         * late subscriber receives 2.
         */
        @Subscribe(sticky = true)
        public void onHideUi(HideUiEvent event) {
            delays.add(event.getDelayMs());
        }
    }

    @After
    public void tearDown() {
        // The default bus is shared by the whole process, so the sticky event is removed before
        // another test could receive it by registering.
        EventBus.getDefault().removeAllStickyEvents();
    }

    @Test
    public void postsStickyPostsAndUnregisters() {
        Subscriber early = new Subscriber();
        EventBus.getDefault().register(early);
        EventBusHelper.post(new HideUiEvent(1));
        EventBusHelper.postSticky(new HideUiEvent(2));
        Subscriber late = new Subscriber();
        EventBus.getDefault().register(late);
        EventBusHelper.unregister(early);
        EventBusHelper.unregister(late);
        EventBusHelper.post(new HideUiEvent(3));
        assertEquals(Arrays.asList(1, 2), early.delays);
        assertEquals(Arrays.asList(2), late.delays);
    }
}
