package com.talrero.sc.auditing.api.config;

/**
 * When a file destination starts a new file: each day, each hour, or past a size in bytes; and
 * how many files it keeps.
 */
public interface IWmRolloverConfig {

    enum RolloverFreq { DAILY, HOURLY, BYSIZE }

    RolloverFreq getFrequency();

    void setFrequency(RolloverFreq frequency);

    long getThreshold();

    void setThreshold(long bytes);

    int getMaxFiles();

    void setMaxFiles(int maxFiles);
}
