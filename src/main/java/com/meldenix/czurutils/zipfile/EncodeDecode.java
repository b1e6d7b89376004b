/*
 * Encrypts and decrypts whole files with AES in CBC mode with PKCS5 padding, streaming from one
 * path to another through a 1024-byte buffer. Every method rebuilds the same key spec and IV from
 * KEY, so output from encode or encryptFile can be read back by decode or decryptFile. Encryption
 * wraps the input in a cipher stream and copies ciphertext out. Decryption wraps the output
 * instead, so plaintext appears as ciphertext is written, and the last block only lands when that
 * stream is closed.
 */
package com.meldenix.czurutils.zipfile;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncodeDecode {
    // 密钥
    private static String KEY = "KEY_PLACEHOLDER_";
    /**
     * KEY_ALGORITHM only names the key type for SecretKeySpec, while CIPHER_ALGORITHM adds mode
     * and padding. With PKCS5 padding on 16-byte AES blocks, ciphertext is the plaintext length
     * rounded up to the next multiple of 16 and always grows by at least one byte: 1000 bytes
     * become 1008, 1024 become 1040, and an empty file becomes 16.
     */
    private static String KEY_ALGORITHM = "AES";
    private static  Charset CHARSET_UTF8 = StandardCharsets.UTF_8;
    private static String CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding";

    /**
     * 加密文件
     *
     * @param srcFile
     * @throws Exception
     */
    private static void encode(String srcFile,String destFile) throws Exception {
        //构造密钥
        SecretKeySpec key = new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), KEY_ALGORITHM);
        //创建密码器,密码器进行加密或者解密的工具
        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);// 创建密码器
        // The same KEY bytes serve as the IV, and CBC needs a 16-byte IV, so KEY must encode to
        // exactly 16 UTF-8 bytes or init throws.
        IvParameterSpec paramSpec = new IvParameterSpec(
                KEY.getBytes(StandardCharsets.UTF_8));
        //初始化为加密模式的密码器
        cipher.init(Cipher.ENCRYPT_MODE, key,paramSpec);
        byte[] buffer = new byte[1024];
        FileInputStream inputStream = new FileInputStream(srcFile);

        OutputStream os = new FileOutputStream(destFile);
        //智能流(java流是处理流，也称过滤流)
        CipherInputStream cis = new CipherInputStream(inputStream, cipher);
        int len;
        //读文件
        while ((len = cis.read(buffer)) != -1) {
            // 将加密后的内容写入新文件中
            os.write(buffer, 0, len);
        }
        // When read returned -1 the cipher had already emitted its final padded block, so os holds
        // the full ciphertext before closing; closing cis also closes inputStream beneath it.
        os.close();
        cis.close();
    }

    /**
     * 解密文件
     *
     * @param srcFile
     * @throws Exception
     */
    private static void decode(String srcFile,String destFile) throws Exception {
        //构造密钥
        SecretKeySpec key = new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), KEY_ALGORITHM);
        //创建密码器
        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);// 创建密码器
        IvParameterSpec paramSpec = new IvParameterSpec(KEY.getBytes(StandardCharsets.UTF_8));
        //初始化为解密模式的密码器
        cipher.init(Cipher.DECRYPT_MODE, key,paramSpec);
        byte[] buffer = new byte[1024];
        FileInputStream inputStream = new FileInputStream(srcFile);
        FileOutputStream os = new FileOutputStream(destFile);
        //智能流(java流是处理流，也称过滤流)
        CipherOutputStream cos = new CipherOutputStream(os, cipher);
        int len;
        while ((len = inputStream.read(buffer)) != -1) {
            cos.write(buffer, 0, len);
        }
        // Closing cos runs the cipher's final step, which strips the padding and writes the last
        // plaintext bytes, and it also closes os.
        cos.close();
        inputStream.close();
    }

    private static void main(String[] args) throws Exception {
        System.out.println("文件加密...");

        String srcFile = "/Users/demo/Downloads/util_2022_11_04_demo.txt";
        String destFile = "/Users/demo/Downloads/87654321";

        System.out.println("srcFile=" + srcFile);
        System.out.println("destFile=" + destFile);

        encode(srcFile,destFile);

        System.out.println("文件加密 end.");
    }

    /**
     *
     * @param filePath 需要加密的文件的路径
     */
    public static boolean encryptFile(String filePath, String newFilePath){
        Cipher cipher = null;
        // These are declared outside the try so finally can close whatever was opened; a null
        // means the failure came before that object existed.
        InputStream inputStream = null;
        OutputStream os = null;
        CipherInputStream cis = null;
        try {
            //文件对象
            inputStream = new FileInputStream(filePath);
            // The destination is created before the key and cipher are set up, so a later failure
            // returns false and leaves an empty or partial file at newFilePath.
            os = new FileOutputStream(newFilePath);
            //构造密钥   getBytes(StandardCharsets.UTF_8) 固定长度密码16个字节
            SecretKeySpec key = new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), KEY_ALGORITHM);

            //创建密码器
            cipher = Cipher.getInstance(CIPHER_ALGORITHM);

            IvParameterSpec paramSpec = new IvParameterSpec(KEY.getBytes(StandardCharsets.UTF_8));
            //初始化为加密模式的密码器
            cipher.init(Cipher.ENCRYPT_MODE, key,paramSpec);
            //智能流(java流是处理流，也称过滤流)
            cis = new CipherInputStream(inputStream, cipher);
            byte[] buffer = new byte[1024];
            int r;

            //读文件
            while ((r = cis.read(buffer)) > 0) {
                // 将加密后的内容写入新文件中
                os.write(buffer, 0, r);
            }
            System.out.println("文件" + filePath + "加密完成，加密后的文件：" + newFilePath);
        } catch (Exception e) {
            System.out.println("加密文件失败");
            e.printStackTrace();
            return false;
        } finally {
            // Each close runs on its own and drops its IOException, so one failing close never
            // skips the next; inputStream and os are closed separately to cover failures before
            // the cipher stream existed.
            if (cis != null) {
                try {
                    cis.close();
                }catch (IOException e1){}
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                }catch (IOException e1){}
            }
            if (os != null) {
                try {
                    os.close();
                }catch (IOException e1){}
            }
        }
        return true;
    }


    /**
     * @param enFilePath 被加密的文件
     *
     */
    public static boolean decryptFile(String enFilePath, String newFilePath){
        Cipher cipher = null;
        InputStream inputStream = null;
        OutputStream os = null;
        CipherOutputStream cos = null;
        try {
            //密文文件对象
            inputStream = new FileInputStream(enFilePath);
            os = new FileOutputStream(newFilePath);
            //构造密钥
            SecretKeySpec key = new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), KEY_ALGORITHM);
            //创建密码器
            cipher = Cipher.getInstance(CIPHER_ALGORITHM);

            IvParameterSpec paramSpec = new IvParameterSpec(KEY.getBytes(StandardCharsets.UTF_8));
            //初始化为解密模式的密码器
            cipher.init(Cipher.DECRYPT_MODE, key,paramSpec);
            //智能流(java流是处理流，也称过滤流)
            cos = new CipherOutputStream(os, cipher);

            byte[] buffer = new byte[1024];
            int r;

            while ((r = inputStream.read(buffer)) > 0) {
                cos.write(buffer, 0, r);
            }
            // Closing inside the try writes the final block, so a padding or I/O error there is
            // caught and reported as false before the success message; the close in finally covers
            // paths that never reached here.
            cos.close();
            System.out.println("文件" + enFilePath + "解密完成，解密后的文件：" + newFilePath);
        } catch (Exception e) {
            System.out.println("解密文件失败");
            e.printStackTrace();
            return false;
        } finally {
            if (cos != null) {
                try {
                    cos.close();
                }catch (IOException e1){}
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                }catch (IOException e1){}
            }
            if (os != null) {
                try {
                    os.close();
                }catch (IOException e1){}
            }
        }
        return true;
    }
}
