/*
 * Pins, through Gson, the JSON field names and date format shared with the server. It also checks
 * that the data classes the screens pass in intents come back unchanged from a Parcel. A single
 * Gson instance with the date pattern serves every test.
 */
package com.bralerix.pat.engine.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import com.bralerix.pat.engine.json.PatientResponse;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/** The JSON the server and the app exchange, and the parcel the chat screens pass on. */
@RunWith(RobolectricTestRunner.class)
public class WireFormatTest {

    /**
     * The quoted Z is plain text, so dates are written and read with no time-zone shift.
     */
    private final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();

    @Test
    public void patientsReadAndRegisterWrittenInTheAppDateFormat() throws Exception {
        PatientResponse r = gson.fromJson("{\"credit\":150.5,\"data\":[{\"id\":\"p1\",\"name\":\"Asha\","
                + "\"dob\":\"1990-05-04T10:20:30.000Z\",\"favoriteDoctors\":[{\"id\":\"d1\",\"fees\":300,"
                + "\"hospitals\":[{\"name\":\"City\",\"fees\":200}]}]}]}", PatientResponse.class);
        // A delta of 0 means the credit must read back exactly.
        assertEquals(150.5, r.getCredit(), 0);
        Patient p = r.getData().get(0);
        // The 'Z' is a literal: the time is read as local wall-clock time.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("1990-05-04 10:20:30"), p.getDob());
        // The hospital's fee of 200, rather than the doctor's 300, shows that the nested object is
        // read on its own.
        assertEquals(200, p.getFavoriteDoctors().get(0).getHospitals().get(0).getFees(), 0);

        PatientRegister reg = new PatientRegister();
        reg.setPhone("9000000001");
        reg.setPassword("secret1");
        reg.setDob(p.getDob());
        String body = gson.toJson(reg);
        // The body serves as the failure message; the written date must match the one that was
        // read, character for character.
        assertTrue(body, body.contains("\"password\":\"secret1\"")
                && body.contains("\"dob\":\"1990-05-04T10:20:30.000Z\""));
    }

    @Test
    public void chatPromotionAndPointKeysMatchTheServer() {
        DoctorPatientChat chat = gson.fromJson("{\"chatId\":\"c1\",\"readByPatient\":true,\"chat\":[{\"_id\":\"m1\","
                + "\"message\":\"hi\",\"user\":\"p1\",\"read\":true}]}", DoctorPatientChat.class);
        DoctorPatientChat.ChatMessage m = chat.getChat().get(0);
        assertTrue(chat.isReadByPatient() && m.isRead());
        // The server's _id key lands in get_id.
        assertEquals("m1", m.get_id());

        // The dashboard hands a promotion on as JSON and PatientsActivity reads it back.
        PromotionEvent e = gson.fromJson("{\"_id\":\"e1\",\"confirmationMessage\":\"See you\"}", PromotionEvent.class);
        // Written and read again, so the keys Gson writes must be the same ones it reads.
        e = gson.fromJson(gson.toJson(e), PromotionEvent.class);
        assertEquals("e1", e.get_id());
        assertEquals("See you", e.getConfirmationMessage());

        List<PointTransaction> t = gson.fromJson("[{\"amount\":50,\"isCredit\":true}]",
                new com.google.gson.reflect.TypeToken<List<PointTransaction>>() {}.getType());
        // The isCredit key maps to getIsCredit.
        assertTrue(t.get(0).getIsCredit());
    }

    @Test
    public void doctorPatientChatSurvivesAParcel() {
        DoctorPatientChat chat = new DoctorPatientChat();
        chat.setChatId("c1");
        chat.setPatId("p1");
        chat.setPatPhone("9000000001");
        chat.setDocId("d1");
        chat.setDocName("Dr Rao");
        chat.setHospName("City");
        chat.setAppoDate(new Date(1700000000123L));
        chat.setStatus("on");
        chat.setReadByPatient(true);

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(chat, 0);
        // Rewinds to the start before reading back.
        parcel.setDataPosition(0);
        DoctorPatientChat back = parcel.readParcelable(DoctorPatientChat.class.getClassLoader());
        parcel.recycle();

        // Comparing the Gson output compares every serialized field at once, including the date's
        // milliseconds.
        assertEquals(gson.toJson(chat), gson.toJson(back));
        // The message list was never set, yet it comes back empty rather than null.
        assertTrue(back.getChat().isEmpty());
    }

    private static <T extends Parcelable> T viaParcel(T value) {
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(value, 0);
        parcel.setDataPosition(0);
        // Reads with the value's own class loader so that its CREATOR can be found.
        T back = parcel.readParcelable(value.getClass().getClassLoader());
        parcel.recycle();
        return back;
    }

    @Test
    public void appointmentFlagsAndAMissingLabUpdateSurviveAParcel() {
        PatientAppointment appo = new PatientAppointment();
        appo.setNeedsSync(true);
        appo.setHidden(true);
        PatientAppointment back = viaParcel(appo);
        assertTrue(back.isNeedsSync() && back.isHidden());

        // A null lastUpdated comes back null.
        assertNull(viaParcel(new LabTestRef()).getLastUpdated());
        PatientLabTestRef lab = new PatientLabTestRef();
        lab.setCreated(new Date(1700000000123L));
        // Setting created still leaves lastUpdated null after the parcel.
        assertNull(viaParcel(lab).getLastUpdated());
    }
}
