/*
 * Tests of RepositoryImpl against a cache folder whose repository.xml points at the sample
 * repository folder. They check what sync and syncModules refresh, that cached files come back
 * unchanged, and which item paths are refused.
 */
package hcss.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import hcss.Sample;
import hcss.common.ItemNotFoundException;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RepositoryImplTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void syncDownloadsTheIndexAndTheCachedDescriptorsAgain() throws Exception {
        RepositoryImpl repository = new RepositoryImpl(Sample.cache(temp.getRoot()).getPath());
        // Fetching the module caches its bundle.xml, so there is a descriptor to overwrite with
        // stale text.
        repository.getModule("hcss.core", "hcss", "10.0.100");
        File latest = new File(temp.getRoot(), ".index/latest");
        File bundle = new File(temp.getRoot(), "modules/hcss/hcss.core/10.0.100/bundle.xml");
        Sample.write(latest, "stale");
        Sample.write(bundle, "stale");

        // sync rewrites the index file .index/latest but leaves module descriptors alone; only
        // syncModules over the modules folder fetches bundle.xml again.
        repository.sync();
        assertEquals("hcss.installer.version=2.2.0\n", Sample.read(latest));
        assertEquals("stale", Sample.read(bundle));
        repository.syncModules(repository.getModulesDir(), "modules");
        assertTrue(Sample.read(bundle).contains("hcss.core-resources.jar"));
    }

    @Test
    public void cachedItemsAreNotDownloadedAgain() throws Exception {
        RepositoryImpl repository = new RepositoryImpl(Sample.cache(temp.getRoot()).getPath());
        File cached = new File(temp.getRoot(), "projects/hcss/10.0/100/project.xml");
        Sample.write(cached, "cached");
        // isLocal is false for a file that is not yet in the cache.
        assertFalse(repository.isLocal("projects/hcss/10.0/100/hcss-doc.zip"));
        // getItem returns the cached file, and its unchanged "cached" text shows that nothing was
        // fetched over it.
        assertEquals(cached, repository.getItem("projects/hcss/10.0/100/project.xml"));
        assertEquals("cached", Sample.read(cached));
    }

    @Test
    public void missingItemsAndItemsOutsideTheRepositoryAreRefused() throws Exception {
        RepositoryImpl repository = new RepositoryImpl(Sample.cache(temp.newFolder("cache")).getPath());
        try {
            repository.getItem("projects/none/1/1/project.xml");
            fail();
        } catch (ItemNotFoundException e) {
            assertEquals("Could not find 'projects/none/1/1/project.xml' in any repository", e.getMessage());
        }
        try {
            // The cache is temp/cache, so "../outside" would land in the temp root, where the test
            // checks that no file was made.
            repository.getItem("../outside");
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("lies outside the repository"));
        }
        assertFalse(new File(temp.getRoot(), "outside").exists());
    }
}
