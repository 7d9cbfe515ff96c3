/*
 * Runs ResourceUtils through main. -s strips a properties file down to tab-separated key and value
 * lines, and -m merges a translation into a base file; a third case compares a TextResource
 * sub-resource with its parent. Input files are written in the temporary folder as ISO-8859-1, the
 * encoding properties files use, and the output is read back line by line.
 */
package com.mimedex.common.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ResourceUtilsTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String write(String name, String text) throws Exception
    {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), text.getBytes("ISO-8859-1"));
        return f.getPath();
    }

    private List<String> read(String path) throws Exception
    {
        return Files.readAllLines(new File(path).toPath());
    }

    @Test
    public void stripKeepsOnlyKeysAndValuesTabSeparated() throws Exception
    {
        String in = write("base.properties", "# comment\nkey1 = hello\n\n  key2=world\n");
        String out = new File(tmp.getRoot(), "stripped.txt").getPath();

        ResourceUtils.main(new String[] { "-s", in, out });

        // Comment and blank lines are dropped, and the spaces around "=" and before a key are
        // trimmed.
        assertEquals(Arrays.asList("key1\thello", "key2\tworld"), read(out));
    }

    @Test
    public void mergeTakesTranslationsAndTagsTheMissingKeys() throws Exception
    {
        String base = write("base.properties", "# comment\nkey1 = hello\nKEY2=world\nkey3=x\n");
        String trans = write("trans.properties", "key1=ahoj\nkey2 = svete\n");
        String out = new File(tmp.getRoot(), "merged.properties").getPath();

        ResourceUtils.main(new String[] { "-m", base, trans, out, "#TODO", "N" });

        // The base's comment and key order stay. KEY2 takes the translation of key2 despite the
        // case and comes out spelled key2, and the untranslated key3 is prefixed with the given
        // tag.
        assertEquals(Arrays.asList("# comment", "key1=ahoj", "key2=svete", "#TODOkey3=x"), read(out));
    }

    @Test
    public void aSubResourceListsTheKeysOfItsResource() throws Exception
    {
        TextResource resource = TextResource.getInstance("CIMApplet", "");
        // The "library" sub-resource must list exactly the keys of the CIMApplet resource, in the
        // same order.
        assertEquals(Collections.list(resource.getKeys()), Collections.list(resource.getSubResource("library").getKeys()));
    }
}
