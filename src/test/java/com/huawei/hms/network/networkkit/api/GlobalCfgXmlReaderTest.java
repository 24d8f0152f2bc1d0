/*
 * Writes a minimal global_cfg.xml with a single country into the app's files directory, hands the
 * context to AppContextHolder, and checks that GlobalCfgCacheManager.resolveArea maps the code CN
 * to that country's site-id.
 */
package com.huawei.hms.network.networkkit.api;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The global config file that maps a country to its hosted-mail site. */
@RunWith(RobolectricTestRunner.class)
public class GlobalCfgXmlReaderTest {
    @Test
    public void countryCodeResolvesToItsSite() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Files.write(new File(context.getFilesDir(), "global_cfg.xml").toPath(), ("<Infos version-code=\"1\">"
                + "<country site-id=\"1\" iso-2code=\"CN\" name-en=\"China\"/></Infos>").getBytes(StandardCharsets.UTF_8));
        // Set before the cache manager is asked, since the file sits in this context's files
        // directory.
        AppContextHolder.getInstance().setContext(context);
        // The answer is the site-id "1" from the file, not the second argument "7".
        assertEquals("1", GlobalCfgCacheManager.getInstance().resolveArea("CN", "7"));
    }
}
