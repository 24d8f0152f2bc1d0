package com.huawei.haf.threadpool;

/**
 * 线程池状态数据的类
 * 
 */
public final class ThreadPoolStateInfo
{
    /** 线程池的最大线程池数量 */
    private int mMaximumPoolSize;
    
    /** 核心线程池数量 */
    private int mCorePoolSize;
    
    /** 曾经达到的最大线程数量 */
    private int mLargestPoolSize;
    
    /** 线程池线程个数 */
    private int mPoolSize;
    
    /** 活跃线程数 */
    private int mActiveCount;
    
    /** 线程池正在运行的任务个数 */
    private int mTaskRunNum;
    
    /** 线程池等待任务个数 */
    private int mTaskWaitNum;
    
    /** 核心线程池等待任务个数 */
    private int mCoreQueueWaitNum;
    
    /** 串型线程池等待任务个数 */
    private int mSerialQueueWaitNum;
    
    /** 统计间隔 */
    private long mStageInterval;
    
    /** 统计完成任务个数 */
    private long mStageCompletedNum;
    
    /** 统计任务平均耗时 */
    private long mStageCostTimes;
    
    /** 统计任务中耗时最长任务耗时 */
    private long mStageMaxCostTime;
    
    /** 统计完成任务个数 */
    private long mTotalCompletedNum;
    
    /** 总共的任务平均耗时 */
    private long mTotalCostTimes;
    
    /** 最耗时的任务 */
    private long mMaxCostTime;
    
    /**
     * 设置当前池的信息
     * 
     * @param pool 线程池管理
     * @param activeCount 活跃线程数
     */
    void initPoolState(ThreadPoolManager.HealthThreadPoolExecutor pool, int activeCount)
    {
        // 赋值当前池中的运行状态
        mMaximumPoolSize = pool.getMaximumPoolSize();
        // Each value is read separately, so together they are not an atomic snapshot of the pool.
        mCorePoolSize = pool.getCorePoolSize();
        mPoolSize = pool.getPoolSize();
        // This is read after the pool size; since the largest size never decreases,
        // mLargestPoolSize is never below mPoolSize here.
        mLargestPoolSize = pool.getLargestPoolSize();
        
        // The active count is taken from the caller, not read from the pool here.
        mActiveCount = activeCount;
        mTaskRunNum = pool.getTaskRunNum();
        // This total covers the core queue, the swap queue and chained serial tasks. Subtracting
        // the core and serial counts gives the swap backlog only roughly, for example 9 - 6 - 2 =
        // 1.
        mTaskWaitNum = pool.getTaskWaitRunNum();
        mCoreQueueWaitNum = pool.getCoreQueueWaitNum();
        mSerialQueueWaitNum = pool.getSerialQueueWaitNum();
    }
    
    /**
     * 设置当前池阶段任务运行的状态信息
     * 
     * @param interval 统计间隔
     * @param num 完成任务个数
     * @param costTime 任务平均耗时
     * @param maxCostTime 任务耗时中耗时最长任务耗时
     */
    void initPoolStageStatistics(long interval, long num, long costTime, long maxCostTime)
    {
        // Stage values describe one statistics interval and are stored as passed, without checks.
        mStageInterval = interval;
        mStageCompletedNum = num;
        mStageCostTimes = costTime;
        mStageMaxCostTime = maxCostTime;
    }
    
    /**
     * 设置当前池总体任务运行的状态信息
     * 
     * @param totalNum 完成任务个数
     * @param totalCostTime 任务平均耗时
     * @param totalMaxCostTime 耗时最长任务耗时
     */
    void initPoolTotalStatistics(long totalNum, long totalCostTime, long totalMaxCostTime)
    {
        // Totals are stored as passed, separately from the stage values, which
        // initPoolStageStatistics sets for one interval.
        mTotalCompletedNum = totalNum;
        mTotalCostTimes = totalCostTime;
        mMaxCostTime = totalMaxCostTime;
    }
    
    /**
     * 获取线程池的最大线程池数量
     * 
     * @return 返回最大线程池数量
     */
    public int getMaximumPoolSize()
    {
        return mMaximumPoolSize;
    }
    
    /**
     * 获取核心线程池数量
     * 
     * @return 返回核心线程池数量
     */
    public int getCorePoolSize()
    {
        return mCorePoolSize;
    }
    
    /**
     * 获取曾经达到的最大线程数量
     * 
     * @return 返回曾经达到的最大线程数量
     */
    public int getLargestPoolSize()
    {
        return mLargestPoolSize;
    }
    
    /**
     * 获取线程池线程个数
     * 
     * @return 返回线程池线程个数
     */
    public int getPoolSize()
    {
        return mPoolSize;
    }
    
    /**
     * 获取活跃线程数
     * 
     * @return 返回活跃线程个数
     */
    public int getActiveCount()
    {
        return mActiveCount;
    }
    
    /**
     * 获取线程池正在运行的任务个数
     * 
     * @return 返回正在运行的任务个数
     */
    public int getTaskRunNum()
    {
        return mTaskRunNum;
    }
    
    /**
     * 获取线程池等待任务个数
     * 
     * @return 返回等待任务个数
     */
    public int getTaskWaitNum()
    {
        return mTaskWaitNum;
    }
    
    /**
     * 获取核心线程池等待任务个数
     * 
     * @return 返回核心线程池等待任务个数
     */
    public int getCoreQueueWaitNum()
    {
        return mCoreQueueWaitNum;
    }
    
    /**
     * 获取串型线程池等待任务个数
     * 
     * @return 返回串型线程池等待任务个数
     */
    public int getSerialQueueWaitNum()
    {
        return mSerialQueueWaitNum;
    }
    
    /**
     * 获取统计间隔
     * 
     * @return 返回统计间隔
     */
    public long getStageInterval()
    {
        return mStageInterval;
    }
    
    /**
     * 获取统计完成任务个数
     * 
     * @return 返回统计完成任务个数
     */
    public long getStageCompletedNum()
    {
        return mStageCompletedNum;
    }
    
    /**
     * 获取统计任务平均耗时
     * 
     * @return 返回统计任务平均耗时
     */
    public long getStageCostTimes()
    {
        return mStageCostTimes;
    }
    
    /**
     * 获取统计任务中耗时最长任务耗时
     * 
     * @return 返回统计任务中耗时最长任务耗时
     */
    public long getStageMaxCostTime()
    {
        return mStageMaxCostTime;
    }
    
    /**
     * 获取总共完成任务个数
     * 
     * @return 返回总共完成任务个数
     */
    public long getTotalCompletedNum()
    {
        return mTotalCompletedNum;
    }
    
    /**
     * 获取总共的任务平均耗时
     * 
     * @return 返回总共的任务平均耗时
     */
    public long getTotalCostTimes()
    {
        return mTotalCostTimes;
    }
    
    /**
     * 获取最耗时任务耗时
     * 
     * @return 返回最耗时任务
     */
    public long getMaxCostTime()
    {
        return mMaxCostTime;
    }
}
