/*
 * Checks that KTDoor, KTInput and KTSchedule keep their values when written to a Parcel and read
 * back through their CREATOR. The id and name set on each object come back alongside the fields
 * the subclass sets. A Parcel is read in the order it was written, so each CREATOR must read the
 * fields in the same order as writeToParcel writes them.
 */
package com.belrinex.kantech2in1.objects;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class KTOperationObjectParcelTest {

	private static Parcel written(android.os.Parcelable object) {
		Parcel parcel = Parcel.obtain();
		object.writeToParcel(parcel, 0);
		// Rewinds to the start; without this, reading would begin at the end of the written data.
		parcel.setDataPosition(0);
		return parcel;
	}

	@Test
	public void subclassesCarryTheBaseFieldsThenTheirOwn() {
		KTDoor door = new KTDoor();
		door.setId("12");
		door.setName("Front door");
		door.setLockStatus(1);
		door.setReader(1);
		door.setOpenStatus(0);
		KTDoor doorBack = (KTDoor) KTDoor.CREATOR.createFromParcel(written(door));
		assertEquals("12", doorBack.getId());
		assertEquals("Front door", doorBack.getName());
		assertEquals(1, doorBack.getLockStatus());
		assertEquals(1, doorBack.getReader());
		assertEquals(0, doorBack.getOpenStatus());

		KTInput input = new KTInput();
		input.setId("7");
		input.setName("Smoke");
		input.setSupervision("SUPERVISED");
		input.setState("ALARM");
		KTInput inputBack = (KTInput) KTInput.CREATOR.createFromParcel(written(input));
		assertEquals("7", inputBack.getId());
		assertEquals("Smoke", inputBack.getName());
		assertEquals("SUPERVISED", inputBack.getSupervision());
		assertEquals("ALARM", inputBack.getState());

		KTSchedule schedule = new KTSchedule();
		schedule.setId("3");
		schedule.setName("Office hours");
		// A schedule here sets only id and name, so only those are checked.
		KTSchedule scheduleBack = (KTSchedule) KTSchedule.CREATOR.createFromParcel(written(schedule));
		assertEquals("3", scheduleBack.getId());
		assertEquals("Office hours", scheduleBack.getName());
	}
}
