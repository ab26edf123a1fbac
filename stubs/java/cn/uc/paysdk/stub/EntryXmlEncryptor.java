// Build step for the stand-in assets: encrypts stubs/entry.xml with SecurityUtil.encryptM9, as the
// game's packager would, into the asset path that DexLoader reads.
package cn.uc.paysdk.stub;

import cn.uc.paysdk.common.security.SecurityUtil;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class EntryXmlEncryptor {
    public static void main(String[] args) throws Exception {
        String xml = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        Files.write(Paths.get(args[1]), SecurityUtil.encryptM9(xml));
    }
}
