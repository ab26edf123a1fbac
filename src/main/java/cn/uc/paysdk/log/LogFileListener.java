package cn.uc.paysdk.log;

public interface LogFileListener {
    /**
     * @param fileName the full log file, renamed to its upload name
     */
    void onFileReady(String fileName);
}
