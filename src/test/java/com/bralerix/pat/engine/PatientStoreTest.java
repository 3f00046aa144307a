/*
 * Exercises the local patient store on its own, with no stub involved. Each test starts from an
 * empty database and empty settings, then writes patients and reads them back.
 */
package com.bralerix.pat.engine;

import static org.junit.Assert.assertEquals;

import com.bralerix.pat.engine.data.Doctor;
import com.bralerix.pat.engine.data.Hospital;
import com.bralerix.pat.engine.data.Patient;
import com.bralerix.pat.engine.db.PatientDb;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** The local store of the account's patients: PatientDb and LocalStorage's selected patient. */
@RunWith(RobolectricTestRunner.class)
public class PatientStoreTest {

    static Patient patient(String id, String name, long dob) {
        Patient p = new Patient();
        p.setId(id);
        p.setName(name);
        p.setPhone("9000000001");
        p.setGender("F");
        // Dates are given in epoch milliseconds so that round trips can be compared exactly.
        p.setDob(new Date(dob));
        return p;
    }

    @Before
    public void emptyStore() {
        PatientDb.getInstance().clearAllPaitents();
        LocalStorage.getInstance().clearAll();
    }

    @Test
    public void patientDbKeepsPatientWithFavouriteDoctors() {
        Hospital h = new Hospital();
        h.setName("City Hospital");
        h.setPlace("Pune");
        Doctor d = new Doctor();
        d.setId("d1");
        d.setName("Dr Rao");
        d.setSpeciality("ENT");
        d.setHospitals(Arrays.asList(h));
        Patient p = patient("p1", "Asha", 640000000000L);
        p.setFavoriteDoctors(Arrays.asList(d));
        // Two updates with the same id: the second overwrites the first and leaves one row.
        PatientDb.getInstance().updatePatient(p, 1);
        p.setName("Asha K");
        PatientDb.getInstance().updatePatient(p, 1);

        List<Patient> back = PatientDb.getInstance().getPatients("");
        assertEquals(1, back.size());
        assertEquals("Asha K", back.get(0).getName());
        // The date of birth comes back to the same millisecond.
        assertEquals(p.getDob(), back.get(0).getDob());
        Doctor fav = back.get(0).getFavoriteDoctors().get(0);
        assertEquals("Dr Rao", fav.getName());
        // Nested favourite doctors and their hospitals survive the store.
        assertEquals("City Hospital", fav.getHospitals().get(0).getName());
    }

    @Test
    public void selectedPatientFallsBackToFirstStoredThenKeepsTheChosenOne() {
        PatientDb.getInstance().updatePatient(patient("p2", "Bela", 0L), 1);
        PatientDb.getInstance().updatePatient(patient("p1", "Asha", 0L), 1);
        // No patient was chosen, so getPatient falls back to the store. p1 comes back even though
        // it was written second, so the fallback follows the store's order rather than the write
        // order.
        assertEquals("p1", LocalStorage.getInstance().getPatient().getId());

        Patient bela = patient("p2", "Bela", 640000000123L);
        LocalStorage.getInstance().setPatient(bela);
        Patient back = LocalStorage.getInstance().getPatient();
        assertEquals("p2", back.getId());
        // The chosen patient is kept whole, with its date of birth exact to the millisecond.
        assertEquals(bela.getDob(), back.getDob());
    }
}
