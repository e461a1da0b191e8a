/*
 * Checks the seeded database: the company under Project.LOCAL_COMPANY_PROJECT_RID is the local
 * workspace and holds exactly one project, Scratchpad.
 */
package com.jalririx.playback.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DaoTest {
    @Test
    public void seedsLocalWorkspaceAndScratchpad() {
        // The same rid constant identifies both the local company and its project lookup.
        Company local = Company.findByRid(Project.LOCAL_COMPANY_PROJECT_RID);
        assertEquals("Local Workspace", local.getName());
        assertTrue(local.isLocal());
        ArrayList<Project> projects = Project.findAllByCompany(local.getRid());
        assertEquals(1, projects.size());
        assertEquals("Scratchpad", projects.get(0).getName());
    }
}
