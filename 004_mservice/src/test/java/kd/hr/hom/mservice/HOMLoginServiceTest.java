package kd.hr.hom.mservice;

import static kd.hr.hom.mservice.HomTestData.save;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.ext.hr.web.api.IHrBizLoginService;
import kd.bos.service.ServiceFactory;

/**
 * The mobile login check that the platform's HR login calls for a new hire (user id = candidate id).
 */
public class HOMLoginServiceTest {

    private Object snapshot;

    private IHrBizLoginService loginService;

    private long candidateId;

    @Before
    public void setUp() {
        snapshot = DataStore.snapshot();
        // The service is looked up by the name the platform's HR login uses.
        loginService = (IHrBizLoginService) ServiceFactory.getService("HOMLoginService");
        candidateId = save("hcf_candidate", "name", "李明").getLong("id");
        // The stored phone keeps the "+86-" separator.
        save("hcf_cancontactinfo", "candidate", candidateId, "phone", "+86-13912345678");
    }

    @After
    public void tearDown() {
        DataStore.restore(snapshot);
    }

    /** The phone the new hire logs in with matches the candidate's contact phone once "+86" gets its separator. */
    @Test
    public void acceptsTheCandidatesOwnPhone() {
        // Spaces around the user id are ignored, and "+86" without the separator still matches the
        // stored "+86-" phone.
        assertTrue(loginService.checkUserIdAndPhone(" " + candidateId + " ", "+8613912345678"));
        assertTrue(loginService.checkUserIdAndPhone(String.valueOf(candidateId), "+86-13912345678"));
    }

    /** Another phone, a candidate without contact data or no user id are refused. */
    @Test
    public void refusesOtherPhoneUnknownCandidateAndEmptyUser() {
        assertFalse(loginService.checkUserIdAndPhone(String.valueOf(candidateId), "+8613900000000"));
        // candidateId + 1 has no contact record, so no phone can match.
        assertFalse(loginService.checkUserIdAndPhone(String.valueOf(candidateId + 1), "+8613912345678"));
        // An empty user id is refused rather than failing.
        assertFalse(loginService.checkUserIdAndPhone("", "+8613912345678"));
    }
}
