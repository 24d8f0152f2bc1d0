/*
 * Runs submitted tasks on a bounded ThreadPoolExecutor and keeps work the pool refuses instead of
 * failing it. Tasks first enter an unbounded backlog that is fed into the pool, and a refused task
 * stays at the backlog head until a worker starting a task drains the backlog again.
 * ThreadPoolManager wraps each task in HealthRunnable and hands it to HealthThreadPoolExecutor,
 * which uses HealthWrapExecutionHandler for the backlog and HealthSerialExecutionHandler for tasks
 * sharing a serial tag. Tasks with the same tag form a linked chain kept in a map, and only the
 * chain head is submitted. When the head finishes, its followers run one after another, either
 * inline on the same worker or resubmitted after an exception.
 */
package com.huawei.haf.threadpool;

import android.os.Build;
import android.text.TextUtils;

import com.huawei.haf.common.log.LogUtil;
import com.huawei.haf.common.os.ProcessUtil;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 线程池管理类, 使用全局线程池
 * 
 */
public final class ThreadPoolManager implements Executor
{
    
    /**
     * 全局默认线程池管理类的唯一实例对象
     */
    private static volatile ThreadPoolManager sInstance;
    
    /**
     * 线程池执行处理器
     */
    final HealthThreadPoolExecutor mThreadPoolExecutor;
    
    /**
     * 构造函数
     * 
     * @param corePoolSize 核心池大小
     * @param maximumPoolSize 最大池大小
     */
    private ThreadPoolManager(int corePoolSize, int maximumPoolSize)
    {
        // 建立线程池管理类, 设置线程池执行中等队列长度, 30s则关闭不活跃的核心线程
        mThreadPoolExecutor = new HealthThreadPoolExecutor(corePoolSize, maximumPoolSize);
    }
    
    /**
     * 获取全局唯一默认的线程池管理类实例, 可实现全局View及相关的控件可共用请使用此方法
     * 工具包内部的线程使用, 建议使用make()创建独立的线程池
     * 
     * @return ThreadPoolManager 全局唯一线程池
     */
    public static ThreadPoolManager getInstance()
    {
        // Double-checked locking: the volatile sInstance lets the unlocked first check see a fully
        // built manager, and the second check inside the lock stops two racing threads from each
        // creating a pool.
        if (sInstance == null)
        {
            synchronized (ThreadPoolManager.class)
            {
                if (sInstance == null)
                {
                    // The pool size depends on what ProcessUtil reports: 10 core and 50 maximum
                    // threads in the main process, 5 and 20 elsewhere. Through calcCoreQueueSize
                    // these give pool queues of 6 and 3 slots.
                    final boolean isMainProcess = ProcessUtil.isMainProcess();
                    // 按进程特征，开通多线程池
                    final int coreThreadNum = isMainProcess ? 10 : 5;
                    final int maxThreadNum = isMainProcess ? 50 : 20;
                    // 建立线程池管理类，并设置名称
                    final ThreadPoolManager manager =
                        ThreadPoolManager.make(coreThreadNum, maxThreadNum);
                    // The name is set before the manager is published to sInstance, so no caller
                    // sees an unnamed default pool. If this is the first pool created and the
                    // thread group is called main, it reads default(haf-tp-1-th-main).
                    manager.setName("default");
                    sInstance = manager;
                }
            }
        }
        return sInstance;
    }
    
    /**
     * 建立独立的线程池, 请在合理的场合使用此方法建立独立的线程池
     * 
     * @param corePoolSize 核心池大小
     * @param maximumPoolSize 最大池大小
     * @return Executor 返回线程池管理器
     */
    public static ThreadPoolManager make(int corePoolSize, int maximumPoolSize)
    {
        // Each call builds a separate executor with its own thread factory, backlog and serial
        // map, sharing nothing with the default instance.
        return new ThreadPoolManager(corePoolSize, maximumPoolSize);
    }
    
    @Override
    public void execute(final Runnable runnable)
    {
        // Already-wrapped runnables, including the HealthSerialRunnable from serialExecute, pass
        // through unchanged so the executor can still recognise serial tasks. A null runnable is
        // dropped without error.
        if (runnable instanceof HealthRunnable)
        {
            mThreadPoolExecutor.execute(runnable);
        }
        else if (runnable != null)
        {
            mThreadPoolExecutor.execute(new HealthRunnable(runnable));
        }
    }
    
    /**
     * 进行串行执行
     */
    public void serialExecute(String serialTag, final Runnable runnable)
    {
        // A null runnable returns quietly, as in execute. A null tag is an error because the tag
        // is the key that chains the task behind others.
        if (runnable == null)
        {
            return;
        }
        else if (serialTag == null)
        {
            throw new IllegalArgumentException("serialTag is null");
        }
        
        // Goes through execute so the serial wrapper reaches HealthThreadPoolExecutor.execute,
        // which either chains it behind an earlier task with the same tag or submits it as the new
        // head.
        execute(new HealthSerialRunnable(serialTag, runnable));
    }
    
    /**
     * 设置线程池管理器梗概
     * 
     * @param name 线程池名称
     */
    public void setName(String name)
    {
        mThreadPoolExecutor.setName(name);
    }

    @Override
    public String toString()
    {
        // Reports only the pool name; the executor's own toString carries the counters.
        return mThreadPoolExecutor.getName();
    }
    
    /**
     * 统计任务的数量
     * 
     */
    interface TaskStatistics
    {
        /**
         * 运行线程前调用
         * 
         * @param t 调用线程
         * @param r 线程
         */
        void beforeExecute(final Thread t, final Runnable r);
        
        /**
         * 运行线程后调用
         * 
         * @param r 线程
         * @param t 出现的异常
         */
        void afterExecute(final Runnable r, Throwable t);
    }
    
    /**
     * 健康线程池执行器，负责管理最底层的线程池行为
     * 
     */
    static final class HealthThreadPoolExecutor extends ThreadPoolExecutor
    {
        
        /** 完成任务的数量 */
        private final AtomicLong mCompletedTaskCount = new AtomicLong(0);
        
        /** 正在运行的任务数量 */
        private final AtomicInteger mTaskRunNum = new AtomicInteger(0);
        
        /** 任务等待重试的执行处理器 */
        private final HealthWrapExecutionHandler mSwapExecutionHandler;
        
        /** 队列线程队列的处理器 */
        private final HealthSerialExecutionHandler mSerialExecutionHandler;
        
        /** 任务统计类 */
        private TaskStatistics mTaskStatistics;
        
        /** 待替换的任务统计类, 与mTaskStatistics不同时替换mTaskStatistics */
        private TaskStatistics mTmpTaskStatistics;
        
        /** 名称 */
        private String mName;
        
        /**
         * 构造函数
         * 
         * @param corePoolSize 核心池大小
         * @param maximumPoolSize 最大池大小
         */
        HealthThreadPoolExecutor(int corePoolSize, int maximumPoolSize)
        {
            // Idle threads are retired after 30 seconds, and from API 9 on this includes core
            // threads.
            this(corePoolSize, maximumPoolSize, 30);
        }
        
        /**
         * 构造函数
         * 
         * @param corePoolSize 核心池大小
         * @param maximumPoolSize 最大池大小
         * @param keepAliveTime 线程执行时间
         */
        HealthThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime)
        {
            // The pool queue is sized from the core size, so 10 core threads give (10 >> 1) + 1 =
            // 6 slots. Work beyond those slots and the maximum thread count waits in the unbounded
            // backlog.
            this(corePoolSize, maximumPoolSize, calcCoreQueueSize(corePoolSize), keepAliveTime);
        }
        
        /**
         * 构造函数
         * 
         * @param corePoolSize 核心池大小
         * @param maximumPoolSize 最大池大小
         * @param coreQueueSize 执行线程池中的队列长度
         * @param keepAliveTime 线程执行时间
         */
        HealthThreadPoolExecutor(int corePoolSize, int maximumPoolSize, int coreQueueSize,
            long keepAliveTime)
        {
            // A new handler per executor, so its backlog and flag belong to this pool alone.
            this(corePoolSize, maximumPoolSize, coreQueueSize, keepAliveTime,
                new HealthWrapExecutionHandler());
        }
        
        /**
         * 构造函数
         * 
         * @param corePoolSize 核心池大小
         * @param maximumPoolSize 最大池大小
         * @param coreQueueSize 执行线程池中的队列长度
         * @param keepAliveTime 线程执行时间
         * @param exe 线程池拒绝策略
         */
        private HealthThreadPoolExecutor(int corePoolSize, int maximumPoolSize, int coreQueueSize,
            long keepAliveTime, HealthWrapExecutionHandler exe)
        {
            // The same handler object is both the pool's rejection handler and the backlog keeper,
            // so a refusal inside swapExecute raises the flag the drain loop checks. Math.max
            // keeps the ArrayBlockingQueue capacity at least one, which its constructor requires.
            super(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(Math.max(coreQueueSize, 1)),
                new HealthThreadFactory(), exe);
            
            // 初始化替补队列和队列线程队列的处理器
            mSwapExecutionHandler = exe;
            // The handler only stores the reference here; it calls back into the executor later,
            // when tasks finish or are removed.
            mSerialExecutionHandler = new HealthSerialExecutionHandler(this);
            
            // 设置核心线程可超时
            if (Build.VERSION.SDK_INT >= 9)
            {
                // allowCoreThreadTimeOut exists from API 9 on; with it the pool can shrink to no
                // threads at all when idle.
                allowCoreThreadTimeOut(true);
            }
        }
        
        /**
         * 不支持修改拒绝策略
         * 
         * @param handler 拒绝策略
         */
        @Override
        public void setRejectedExecutionHandler(RejectedExecutionHandler handler)
        {
            // The rejection handler has to stay the backlog handler. The drain loop learns of a
            // refusal only through its rejectedExecution raising the flag, and with any other
            // handler it would treat a refused task as submitted and poll it off the backlog.
            throw new UnsupportedOperationException("Unsupported setRejectedExecutionHandler");
        }
        
        @Override
        public long getTaskCount()
        {
            // Built from this class's own counters rather than the base count, so followers run
            // inline by serialExecute are included. Waiting covers the pool queue, the backlog and
            // chained serial followers.
            return getCompletedTaskCount() + getActiveCount() + getTaskWaitRunNum();
        }
        
        @Override
        public long getCompletedTaskCount()
        {
            // Raised in afterExecute, which runSerialTask also calls, so each inline serial
            // follower counts as one completion.
            return mCompletedTaskCount.get();
        }
        
        @Override
        public void execute(Runnable runnable)
        {
            // 判断是否为串行线程, 如果执行中线程池未关闭, 拿据串行管理注册任务是否被管理
            if (!(runnable instanceof HealthSerialRunnable) || isShutdown()
                || !mSerialExecutionHandler
                    .putSerialTask((HealthSerialRunnable)runnable))
            {
                // Reached by plain tasks, by serial tasks that became the head of their tag chain,
                // and by any task after shutdown, which wrapExecute then drops without running or
                // rejecting it. A serial task chained behind others is not submitted here; it is
                // started when its predecessor finishes.
                mSwapExecutionHandler.wrapExecute(runnable, this);
            }
        }
        
        @Override
        public boolean remove(Runnable runnable)
        {
            if (runnable instanceof HealthSerialRunnable)
            {
                // A serial task may be a submitted head or an unsubmitted follower in a chain, so
                // removal goes through the serial handler, which checks both.
                return mSerialExecutionHandler.removeSerialTask(
                    (HealthSerialRunnable)runnable,
                    mSwapExecutionHandler);
            }
            else
            {
                // A plain runnable is wrapped so that its equality, which follows the inner
                // runnable, matches the submitted wrapper. A null argument fails in the
                // HealthRunnable constructor with IllegalArgumentException.
                return mSwapExecutionHandler.wrapRemove(runnable, this);
            }
        }
        
        /**
         * Backlog tasks and chained serial followers are discarded, while tasks already in the
         * pool queue still run. A serial head that runs later finds no followers left.
         */
        @Override
        public void shutdown()
        {
            // 关闭线程池
            mSwapExecutionHandler.wrapShutdown(this);
            
            // 清空线程串行任务的数据
            mSerialExecutionHandler.removeAllSerialTask(null);
        }

        /**
         * Unlike shutdown, this returns everything that did not run: the pool queue drained by the
         * base class, then the backlog, then every chained serial follower, in that order.
         */
        @Override
        public List<Runnable> shutdownNow()
        {
            // 关闭线程池
            List<Runnable> runnables = mSwapExecutionHandler.wrapShutdownNow(this);
            
            // 清空线程串行任务的数据
            mSerialExecutionHandler.removeAllSerialTask(runnables);
            
            return runnables;
        }
        
        @SuppressWarnings("synthetic-access")
        @Override
        protected void beforeExecute(Thread t, Runnable r)
        {
            // A worker has just taken a task off the pool queue, so a slot has likely opened.
            // Passing null submits nothing new and only drains the backlog, if it is non-empty and
            // no drain is running; this is what restarts backlog feeding after a refusal.
            mSwapExecutionHandler.wrapExecute(null, this);
            mTaskRunNum.getAndIncrement();
            
            // A replacement placed in mTmpTaskStatistics is adopted only here, at the start of a
            // task, after the run counter has been raised.
            final TaskStatistics statistics = beforeTaskStatistics();
            if (statistics != null)
            {
                statistics.beforeExecute(t, r);
            }
            
            super.beforeExecute(t, r);
        }
        
        @Override
        protected void afterExecute(Runnable r, Throwable t)
        {
            super.afterExecute(r, t);
            
            // The counters change before the statistics callback and before serial followers run,
            // so each inline follower adds its own completion on top of the one counted here.
            mTaskRunNum.getAndDecrement();
            mCompletedTaskCount.getAndIncrement();
            
            final TaskStatistics statistics = afterTaskStatistics();
            if (statistics != null)
            {
                statistics.afterExecute(r, t);
            }
            
            // 执行完一个串行队列中的任务，判断还有是否有下一个串行队列任务，如果有执行它
            mSerialExecutionHandler.trySerialExecute(r, t, mSwapExecutionHandler);
        }
        
        @Override
        protected void terminated()
        {
            super.terminated();
            
            // Logs the factory string, which carries the thread-name prefix and the group, to show
            // which pool stopped.
            LogUtil.i("HAF_ThreadPoolManager", "health thread pool terminated, ", getThreadFactory().toString());
        }
        
        @SuppressWarnings("boxing")
        @Override
        public String toString()
        {
            // Produces, for example, default(haf-tp-1-th-main), state{[50, 10, 12], poolSize=12,
            // activeCount=3, runNum=3, waitNum=(8, 2, 4), cmpNum=100, giving maximum, core and
            // largest sizes, then waiting tasks as total, pool queue and serial followers. The
            // total also counts the backlog, which here is 8 - 2 - 4 = 2.
            final StringBuilder sb = new StringBuilder(128);
            sb.append(getName()).append(", ");
            sb.append("state{[").append(getMaximumPoolSize()).append(", ");
            sb.append(getCorePoolSize()).append(", ");
            sb.append(getLargestPoolSize()).append("], ");
            sb.append("poolSize=").append(getPoolSize()).append(", ");
            sb.append("activeCount=").append(getActiveCount()).append(", ");
            sb.append("runNum=").append(getTaskRunNum()).append(", ");
            sb.append("waitNum=(").append(getTaskWaitRunNum()).append(", ");
            sb.append(getCoreQueueWaitNum()).append(", ");
            sb.append(getSerialQueueWaitNum()).append("), ");
            sb.append("cmpNum=").append(getCompletedTaskCount());
            return sb.toString();
        }
        
        /**
         * 执行替补任务
         * 
         * @param r 健康的任务
         */
        void swapExecute(HealthRunnable r)
        {
            // Goes straight to the base execute, so backlog tasks skip the serial check and are
            // not put into the backlog a second time; only the handler's drain loop calls it.
            super.execute(r);
        }
        
        /**
         * 移除替补任务
         * 
         * @param r 替补任务
         * @return 是否存在
         */
        boolean swapRemove(HealthRunnable r)
        {
            // Searches only the pool queue; wrapRemove searches the backlog separately.
            return super.remove(r);
        }
        
        /**
         * 关闭线程池
         */
        void swapShutdown()
        {
            super.shutdown();
        }

        /**
         * 关闭线程池
         */
        List<Runnable> swapShutdownNow()
        {
            return super.shutdownNow();
        }
        
        /**
         * 获取正在运行的线程数
         * 
         * @return 返回正在运行的线程数
         */
        int getTaskRunNum()
        {
            // Counts tasks between the two hooks, including serial followers run inline.
            return mTaskRunNum.intValue();
        }
        
        /**
         * 获取等待中的线程数
         * 
         * @return 返回等待中的线程数
         */
        int getTaskWaitRunNum()
        {
            // Waiting work is the pool queue plus the backlog plus chained serial followers. The
            // first two are read in one synchronized call so they are not counted in the middle of
            // a drain.
            return mSwapExecutionHandler.wrapQueueSize(this)
                + mSerialExecutionHandler.serialQueueSize();
        }
        
        /**
         * 获取核心线程池中等待中的线程数
         * 
         * @return 返回核心线程池中等待中的线程数
         */
        int getCoreQueueWaitNum()
        {
            return getQueue().size();
        }
        
        /**
         * 获取串行队列中等待中的线程数
         * 
         * @return 返回串行队列中等待中的线程数
         */
        int getSerialQueueWaitNum()
        {
            return mSerialExecutionHandler.serialQueueSize();
        }
        
        /**
         * 设置线程池的名称
         * 
         * @param name 线程池名称
         */
        void setName(String name)
        {
            final StringBuilder nameBuilder = new StringBuilder();
            // An empty or null name becomes unknow. The factory string is appended so pools with
            // the same name stay distinguishable, for example default(haf-tp-1-th-main).
            nameBuilder.append(TextUtils.isEmpty(name) ? "unknow(" : name + "(");
            nameBuilder.append(getThreadFactory().toString()).append(")");
            mName = nameBuilder.toString();
        }
        
        /**
         * 获取线程池的名称
         * 
         * @return 返回名称
         */
        String getName()
        {
            // Builds the name on first read if setName was never called.
            if (TextUtils.isEmpty(mName))
            {
                setName(null);
            }
            return mName;
        }
        
        /**
         * 获取调用类的简单名称，如果Runnable是匿名类去掉包名，否则返回完整类名
         * 
         * @param runnable 客户端调用线程池的执行任务
         * @return 任务的名称
         */
        String getSimpleName(final Runnable runnable)
        {
            // Wrapped tasks report their inner runnable's class name, with the package dropped
            // only for anonymous classes (com.a.Foo$1 becomes Foo$1). Other objects fall back to
            // toString, and null yields an empty name.
            String name = "";
            if (runnable instanceof HealthRunnable)
            {
                name = ((HealthRunnable)runnable).getSimpleName();
            }
            else
            {
                name = runnable != null ? runnable.toString() : name;
            }
            return name;
        }
        
        /**
         * 获取当前线程池的任务统计实例对象
         * 
         * @return TaskStatistics 状态统计对象
         */
        private TaskStatistics beforeTaskStatistics()
        {
            // A replacement set in mTmpTaskStatistics, including a change back to null, becomes
            // current at the next task start.
            final TaskStatistics tmp = mTaskStatistics;
            if (tmp != mTmpTaskStatistics)
            {
                mTaskStatistics = mTmpTaskStatistics;
            }
            return mTaskStatistics;
        }
        
        /**
         * 获取当前线程池的任务统计实例对象
         * 
         * @return TaskStatistics 状态统计对象
         */
        private TaskStatistics afterTaskStatistics()
        {
            return mTaskStatistics;
        }
        
        /**
         * 计算核心池中的队列容量
         * 
         * @param poolSize 池大小
         * @return 队列长度
         */
        private static int calcCoreQueueSize(int poolSize)
        {
            // Half the core size plus one: 10 gives 6, 5 gives 3, and 1 or 0 give 1.
            return (poolSize >> 1) + 1;
        }
    }
    
    /**
     * 包装线程池中的替补执行器, 线程池拒绝的任务缓存在替补队列中, 之后再提交给线程池执行
     * 
     */
    private static class HealthWrapExecutionHandler implements RejectedExecutionHandler
    {
        
        /** 等在中的任务队列 */
        private final BlockingQueue<HealthRunnable> mQueue = new LinkedBlockingQueue<HealthRunnable>();
        
        /** 是否需要把替补队列中的任务提交给线程池 */
        private volatile boolean mIsExecuteFullFlag = true;
        
        /**
         * Called by the base pool when it cannot take a task. It only raises the flag, which tells
         * the running drain loop that swapExecute was refused and leaves that task at the backlog
         * head.
         */
        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor)
        {
            mIsExecuteFullFlag = true;
        }
        
        /**
         * 执行任务
         * 
         * @param r 任务
         * @param executor 线程池管理对象
         */
        void wrapExecute(final Runnable r, final HealthThreadPoolExecutor executor)
        {
            // With r null, which is the call from beforeExecute, this only drains and does nothing
            // when the backlog is empty. After shutdown, both the new task and the drain are
            // skipped, so the task is dropped.
            if (r != null || !mQueue.isEmpty())
            {
                if (!executor.isShutdown())
                {
                    // Every task enters the backlog first, even when the pool has room, so tasks
                    // reach the pool in backlog order. A failed offer is only logged.
                    if (r != null && !mQueue.offer(wrapRunnable(r)))
                    {
                        LogUtil.w("HAF_ThreadPoolManager", "task rejected:", r.toString());
                    }
                    
                    // A false flag means another thread is inside the synchronized drain and will
                    // reach this task, so this thread returns without waiting on the monitor.
                    if (mIsExecuteFullFlag)
                    {
                        wrapExecute(executor);
                    }
                }
             }
        }
        
        /**
         * 执行线程池中的队列对象
         * 
         * @param executor 线程池管理对象
         */
        private synchronized void wrapExecute(final HealthThreadPoolExecutor executor)
        {
            try
            {
                // Cleared first so concurrent callers of wrapExecute(r, executor) only enqueue and
                // skip the monitor. The finally block raises the flag again however the loop ends,
                // including when swapExecute throws.
                mIsExecuteFullFlag = false;
                HealthRunnable runnable = peekOrRaiseFlag();
                while (runnable != null)
                {
                    // The head is submitted before it is polled, so a refused task is never taken
                    // off the backlog; rejectedExecution sets the flag synchronously inside this
                    // call.
                    executor.swapExecute(runnable);
                    // After a refusal, the same head is retried only if the pool queue has a free
                    // slot, which a worker may have opened between the refusal and this check.
                    // With the queue full or the pool shut down, the loop stops and leaves the
                    // head for the next beforeExecute.
                    if (mIsExecuteFullFlag)
                    {
                        // 被拒绝后线程池队列若已腾出空间则重试, 避免遗漏此间开始执行的任务
                        if (executor.isShutdown() || executor.getQueue().remainingCapacity() == 0)
                        {
                            break;
                        }
                        mIsExecuteFullFlag = false;
                        continue;
                    }
                    // Removes the head just submitted. Every other removal from the backlog also
                    // holds this monitor, so the polled element is the one that was peeked.
                    mQueue.poll();
                    runnable = peekOrRaiseFlag();
                }
            }
            finally
            {
                mIsExecuteFullFlag = true;
            }
        }
        
        /**
         * 取队列头, 队列为空时先恢复标志再检查一次, 避免遗漏刚加入的任务
         * 
         * @return 队列头任务
         */
        private HealthRunnable peekOrRaiseFlag()
        {
            // This closes a race with wrapExecute(r, executor): a producer that offered after the
            // empty peek but read the flag as false would leave its task undrained. So the flag is
            // raised before peeking again, and lowered if a task turns up so this loop takes it.
            HealthRunnable runnable = mQueue.peek();
            if (runnable == null)
            {
                mIsExecuteFullFlag = true;
                runnable = mQueue.peek();
                if (runnable != null)
                {
                    mIsExecuteFullFlag = false;
                }
            }
            return runnable;
        }
        
        /**
         * 移除队列中相同的任务
         * 
         * @param r 任务
         * @param executor 线程池管理对象
         * @return 是否存在
         */
        synchronized boolean wrapRemove(Runnable r, final HealthThreadPoolExecutor executor)
        {
            // Tries the pool queue first, then the backlog; because equality follows the inner
            // runnable, a new wrapper around the same runnable matches. Holding the monitor keeps
            // a drain from moving the task between the two queues during the search.
            final HealthRunnable tmp = wrapRunnable(r);
            return executor.swapRemove(tmp) || mQueue.remove(tmp);
        }
        
        /**
         * 获取等待队列的数量
         * 
         * @param executor 线程池管理对象
         * @return 等待队列的数量
         */
        synchronized int wrapQueueSize(final HealthThreadPoolExecutor executor)
        {
            // Synchronized so that a drain, which submits a task before polling it, finishes
            // before the count is taken and the task is not counted twice.
            return executor.getQueue().size() + mQueue.size();
        }
        
        /**
         * 关闭线程池
         * 
         * @param executor 线程池管理对象
         */
        synchronized void wrapShutdown(final HealthThreadPoolExecutor executor)
        {
            // 关闭线程池，不再接受新任务
            executor.swapShutdown();
            
            // 移除替补队列中的任务
            mQueue.clear();
        }

        /**
         * 关闭线程池
         * 
         * @param executor 线程池管理对象
         */
        synchronized List<Runnable> wrapShutdownNow(final HealthThreadPoolExecutor executor)
        {
            // The base list holds the tasks still in the pool queue. Backlog tasks are appended
            // after them, and the backlog is cleared under the monitor so no drain resubmits them.
            final List<Runnable> runnables = executor.swapShutdownNow();
            runnables.addAll(mQueue);
            mQueue.clear();
            return runnables;
        }
        
        /**
         * 扩展的Runnable对象
         * 
         * @param r 实际的任务对象
         * @return 健康的任务对象
         */
        private HealthRunnable wrapRunnable(Runnable r)
        {
            // Already-wrapped tasks keep their identity and subclass, so serial tasks stay
            // recognisable. A null r throws IllegalArgumentException from the HealthRunnable
            // constructor.
            return r instanceof HealthRunnable ? (HealthRunnable)r : new HealthRunnable(r);
        }
    }
    
    /**
     * 线程池工厂类，负责线程池中线程的建立
     * 
     */
    public static final class HealthThreadFactory implements ThreadFactory
    {
        /** 线程池编号计数器 */
        private static final AtomicInteger POOL_NUMBER = new AtomicInteger(1);

        /** 线程组 */
        private final ThreadGroup mGroup;
        
        /** 线程名称前缀 */
        private final String mNamePrefix;
        
        /** 线程的个数 */
        private final AtomicInteger mThreadNumber = new AtomicInteger(1);
        
        /**
         * 构造函数
         */
        public HealthThreadFactory()
        {
            // Threads join the security manager's group if one is installed, otherwise the group
            // of the thread that builds the executor.
            final SecurityManager s = System.getSecurityManager();
            mGroup = (s != null) ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
            // POOL_NUMBER is shared by every factory, so each pool gets a distinct number and its
            // threads are named haf-tp-<pool>-th-<n>; the first thread of the second pool is
            // haf-tp-2-th-1.
            mNamePrefix = "haf-tp-" + POOL_NUMBER.getAndIncrement() + "-th-";
        }
        
        @Override
        public Thread newThread(Runnable r)
        {
            // A stack size of 0 leaves the choice to the VM's default.
            Thread t = new Thread(mGroup,
                r,
                mNamePrefix + mThreadNumber.getAndIncrement(),
                0);

            // 设置为非守护线程
            if (t.isDaemon())
            {
                // A new thread inherits daemon status from the thread creating it, which may be a
                // daemon; resetting it keeps pool threads non-daemon.
                t.setDaemon(false);
            }
            
            return t;
        }
        
        @Override
        public String toString()
        {
            // Used in pool names and the termination log. The group name follows the prefix
            // directly, as in haf-tp-1-th-main.
            return mNamePrefix + mGroup.getName();
        }
    }
    
    /**
     * 串行队列中的线程池执行器
     * 
     */
    private static final class HealthSerialExecutionHandler
    {
        /** 等待中的串型队列, String是线程的标签 */
        private final HashMap<String, HealthSerialRunnable> mSerialTaskMap = new HashMap<String, HealthSerialRunnable>();
        
        /** 等待重试的串行任务数 */
        private final AtomicInteger mWaitRunSerialTaskNum = new AtomicInteger(0);

        /** 是否串行队列执行中的线程键 */
        private final ThreadLocal<Boolean> mIsInSerialExecute = new ThreadLocal<Boolean>();
        
        /** 当前处理者的对象 */
        private final HealthThreadPoolExecutor mExecutor;
        
        /**
         * 构造函数
         * 
         * @param executor 当前处理者的对象
         */
        HealthSerialExecutionHandler(HealthThreadPoolExecutor executor)
        {
            mExecutor = executor;
        }
        
        /**
         * 获取等待中的串型队列数
         * 
         * @return 等待中的串型队列数
         */
        int serialQueueSize()
        {
            // Counts followers waiting in chains, not heads. It rises when a task is appended and
            // falls when a follower is promoted to head or unlinked.
            return mWaitRunSerialTaskNum.intValue();
        }
        
        /**
         * 将等待者放入串型队列
         * 
         * @param runnable 等待者
         * @return 返回是否已加入等待队列的标志, false表示任务是队列头需要执行
         */
        boolean putSerialTask(final HealthSerialRunnable runnable)
        {
            boolean isQueued = false;
            // Every chain edit happens under this map's lock. Finding the tail is a walk along the
            // chain, linear in its length.
            synchronized (mSerialTaskMap)
            {
                // 查找对应队列名称的Runnable
                HealthSerialRunnable tmpRunnable = mSerialTaskMap.get(runnable.mSerialTag);
                // Example with tag x: A finds no entry, becomes the head and returns false, so A
                // is submitted. B and then C are appended as A -> B -> C, each returning true,
                // which raises the waiting count to 2.
                if (tmpRunnable != null)
                {
                    // 设置等待队列关系
                    while (tmpRunnable.mNextTask != null)
                    {
                        tmpRunnable = tmpRunnable.mNextTask;
                    }
                    tmpRunnable.mNextTask = runnable;
                    isQueued = true;
                    mWaitRunSerialTaskNum.getAndIncrement();
                }
                else
                {
                    mSerialTaskMap.put(runnable.mSerialTag, runnable);
                    isQueued = false;
                }
            }
            
            return isQueued;
        }
        
        /**
         * 尝试进行串行队列调度
         * 
         * @param r 任务
         * @param t 异常
         * @param exe 队列线程队列的处理器
         */
        void trySerialExecute(Runnable r, Throwable t, HealthWrapExecutionHandler exe)
        {
            // 判断是否是串行队列任务执行中
            if (r instanceof HealthSerialRunnable)
            {
                // 异常情况下执行下一个串型任务
                if (t != null)
                {
                    // 移除执行完的任务，并执行下一个任务
                    HealthSerialRunnable queueRunnable =
                        getNextSerialTaskSafe(((HealthSerialRunnable)r).mSerialTag);
                    // After an exception the chain moves on through a new pool task: the head is
                    // dropped, the next task becomes head, and it is submitted straight through
                    // the handler so putSerialTask does not chain it behind itself. The same
                    // happens for a follower that threw inside serialExecute.
                    if (queueRunnable != null)
                    {
                        exe.wrapExecute(queueRunnable, mExecutor);
                    }
                }
                else
                {
                    // This worker runs the followers inline while the thread-local flag is set.
                    // runSerialTask calls afterExecute for each follower, and the flag stops that
                    // nested call from starting a second loop, so followers run strictly one after
                    // another.
                    Boolean isSerialExecute = mIsInSerialExecute.get();
                    // 判断当前执行的任务不是串型队列调度的任务，可以继续执行
                    if (isSerialExecute == null || !isSerialExecute)
                    {
                        mIsInSerialExecute.set(true);
                        try
                        {
                            // 执行串型队列任务
                            serialExecute((HealthSerialRunnable)r);
                        }
                        finally
                        {
                            mIsInSerialExecute.set(false);
                        }
                    }
                }
            }
        }
        
        /**
         * 移除指定的任务，如果任务正在执行则移除任务队列中的下一个任务
         * 
         * @param r 待移除的任务
         * @param exe 任务等待重试的执行处理器
         * @return 执行成功标识
         */
        boolean removeSerialTask(final HealthSerialRunnable r,
            final HealthWrapExecutionHandler exe)
        {
            synchronized (mSerialTaskMap)
            {
                // The map lock is taken before the handler's monitor. wrapRemove succeeds only for
                // a task still waiting in the pool queue or backlog, which for tagged tasks means
                // a submitted head that has not started.
                boolean isSuccess = exe.wrapRemove(r, mExecutor);
                
                // 查找该队列的头部任务对象
                final HealthSerialRunnable headTask =
                    mSerialTaskMap.get(r.mSerialTag);
                
                // 比对是否找到队列头
                if (headTask == null)
                {
                    // With no chain for this tag, the result reflects only the queues.
                    return isSuccess;
                }

                // 如果移除了队列对象
                if (isSuccess)
                {
                    // 如果移除的是队列头则执行后面的任务
                    if (headTask.equals(r))
                    {
                        // 从任务队列中移除该任务
                        HealthSerialRunnable queueRunnable =
                            getNextSerialTask(headTask.mSerialTag);
                        // The removed head will never run, so no afterExecute will advance its
                        // chain; the chain is advanced here instead and the next task is
                        // submitted.
                        if (queueRunnable != null)
                        {
                            exe.wrapExecute(queueRunnable, mExecutor);
                        }
                    }
                }
                else
                {
                    // The task was not found in any queue. Either it is a running head, which is
                    // left alone and the result stays false, or it is a follower and is unlinked:
                    // removing B from A -> B -> C leaves A -> C and lowers the waiting count.
                    HealthSerialRunnable tmpPid = headTask;
                    
                    // 遍历队列查找要移除的任务对象
                    while (tmpPid.mNextTask != null)
                    {
                        // 比对是否找到目标
                        if (tmpPid.mNextTask.equals(r))
                        {
                            isSuccess = true;
                            tmpPid.mNextTask = tmpPid.mNextTask.mNextTask;
                            mWaitRunSerialTaskNum.getAndDecrement();
                            break;
                        }
                        
                        // 继续遍历下一个
                        tmpPid = tmpPid.mNextTask;
                    }
                }
                
                return isSuccess;
            }
        }
        
        /**
         * 移除所有串行队列中等待的任务, 如果runnables不为null则把移除的任务加入其中
         * 
         * @param runnables 接收移除任务的列表
         */
        private void removeAllSerialTask(final List<Runnable> runnables)
        {
            synchronized (mSerialTaskMap)
            {
                if (mSerialTaskMap.isEmpty())
                {
                    return;
                }
                
                // The tags are copied first because getNextSerialTask removes and re-adds map
                // entries, which would break iteration over the live key set.
                final String[] tags = new String[mSerialTaskMap.size()];
                mSerialTaskMap.keySet().toArray(tags);
                
                for (String tag : tags)
                {
                    // Each call promotes the next follower and returns it, so this loop pops
                    // followers until the chain ends and its tag leaves the map. Heads are never
                    // added to runnables.
                    HealthSerialRunnable nextTask = getNextSerialTask(tag);
                    while (nextTask != null)
                    {
                        if (runnables != null)
                        {
                            runnables.add(nextTask);
                        }
                        
                        nextTask = getNextSerialTask(tag);
                    }
                }
            }
        }
        
        /**
         * 获取串型队列中的下一个任务
         * 
         * @param serialTag 串行队列的标签
         */
        private HealthSerialRunnable getNextSerialTask(final String serialTag)
        {
            // 移除第一个队列对象
            final HealthSerialRunnable headRunnable =
                mSerialTaskMap.remove(serialTag);
            
            // Callers hold the map lock. Removing the head and reinserting its successor under the
            // same tag advances the chain. With no successor the tag entry is gone, so the next
            // putSerialTask for that tag starts a new chain and is submitted at once.
            if (headRunnable != null)
            {
                // 获取下一个队列
                final HealthSerialRunnable nextRunnable =
                    headRunnable.mNextTask;
                
                // 下一个队列不为空，更新对应的映射队列名称
                if (nextRunnable != null)
                {
                    mSerialTaskMap.put(nextRunnable.mSerialTag, nextRunnable);
                    mWaitRunSerialTaskNum.getAndDecrement();
                }
                
                return nextRunnable;
            }
            
            return null;
        }
        
        /**
         * 获取串型队列中的下一个任务
         * 
         * @param serialTag 串行队列的标签
         */
        private HealthSerialRunnable getNextSerialTaskSafe(final String serialTag)
        {
            synchronized (mSerialTaskMap)
            {
                return getNextSerialTask(serialTag);
            }
        }
        
        /**
         * 获取串型队列对象并执行
         * 
         * @param headRunnable 队列头
         */
        private void serialExecute(HealthSerialRunnable headRunnable)
        {
            final Thread currentThread = Thread.currentThread();

            // Runs the rest of the chain on this worker, each step dropping the finished head and
            // promoting the next. With A -> B -> C, once A finishes this runs B and then C, and
            // the last step removes the tag entry.
            HealthSerialRunnable nextRunnable = getNextSerialTaskSafe(headRunnable.mSerialTag);
            while (nextRunnable != null)
            {
                // 执行串型队列中的任务
                runSerialTask(currentThread, nextRunnable);
                nextRunnable = getNextSerialTaskSafe(nextRunnable.mSerialTag);
            }
        }
        
        /**
         * 执行任务队列
         * 
         * @param t 当前线程
         * @param r 待执行的任务
         */
        private void runSerialTask(final Thread t, final Runnable r)
        {
            // Gives inline followers the same hooks as tasks run by the pool: backlog drain, run
            // counter, statistics and completion count, with the thrown value passed to
            // afterExecute.
            mExecutor.beforeExecute(t, r);
            Throwable thrown = null;
            try
            {
                r.run();
            }
            catch (RuntimeException ex)
            {
                thrown = ex;
                throw ex;
            }
            catch (Error err)
            {
                thrown = err;
                throw err;
            }
            catch (Throwable t2)
            {
                thrown = t2;
                // Any other Throwable is wrapped in Error because run declares no checked
                // exceptions; afterExecute still receives the original.
                throw new Error(t2);
            }
            finally
            {
                mExecutor.afterExecute(r, thrown);
            }
        }
    }

    /**
     * 串行队列健康任务, 主要是串行队列数据结构的存储
     * 
     */
    private static class HealthSerialRunnable extends HealthRunnable
    {
        /** 串型对列的队列名称 */
        private final String mSerialTag;
        
        /** 下一个执行的队列任务 */
        private HealthSerialRunnable mNextTask;
        
        /**
         * 构造函数
         * @param r 任务
         */
        HealthSerialRunnable(String serialTag, Runnable r)
        {
            // super rejects a null task before the tag is checked.
            super(r);
            if (serialTag == null)
            {
                throw new IllegalArgumentException("serialTag == null");
            }
            mSerialTag = serialTag;
        }
        
        @Override
        public boolean equals(Object o)
        {
            if (this == o)
            {
                return true;
            }
            
            if (o instanceof HealthSerialRunnable)
            {
                // Two serial tasks are equal only if both tag and inner runnable match, so the
                // same runnable submitted under two tags counts as two tasks.
                return mSerialTag.equals(((HealthSerialRunnable)o).mSerialTag)
                        && super.equals(o);
            }
            
            return false;
        }
        
        @Override
        public int hashCode()
        {
            // Both parts used by equals feed the hash, so equal tasks hash alike.
            return mSerialTag.hashCode() + super.hashCode();
        }
        
        @Override
        public String toString()
        {
            return "serialTag=(" + mSerialTag + "), " + super.toString();
        }
    }
    
    /**
     * 带标签的健康任务, 标签相同且任一方为匹配对象时视为相等
     * 
     */
    private static class HealthTagRunnable extends HealthRunnable
    {
        /** 匹配runnable的对象 */
        private static final Runnable MATCH_RUNNABLE = new Runnable()
        {
            
            @Override
            public void run()
            {
            }
        };
        
        /** tag值 */
        private String mTag;
        
        /**
         * 构造函数
         */
        protected HealthTagRunnable()
        {
            super(null);
        }
        
        @Override
        public boolean equals(Object o)
        {
            if (this == o)
            {
                return true;
            }
            
            if (o instanceof HealthTagRunnable)
            {
                final HealthTagRunnable runnable = (HealthTagRunnable)o;
                // Equal tags are required. If either side wraps MATCH_RUNNABLE, any task with that
                // tag matches; otherwise the inner runnables decide.
                if (mTag.equals(runnable.mTag))
                {
                    // 判断存在一方是用来模糊对象，进行判断
                    if (getRunnable() == MATCH_RUNNABLE
                        || runnable.getRunnable() == MATCH_RUNNABLE)
                    {
                        return true;
                    }
                    return super.equals(o);
                }
            }
            
            return false;
        }
        
        @Override
        public int hashCode()
        {
            return mTag.hashCode() + super.hashCode();
        }
        
        @Override
        public String toString()
        {
            return "tag=(" + mTag + "), " + super.toString();
        }
    }
    
    /**
     * 健康任务, 包装客户端提交的任务对象
     * 
     */
    private static class HealthRunnable implements Runnable
    {
        
        /** 任务对象 */
        private final Runnable mRunnable;
        
        /**
         * 构造发函数
         * @param r 任务
         */
        HealthRunnable(Runnable r)
        {
            // Null is rejected here, which makes wrapRunnable and the serial constructor fail at
            // once on a null task.
            if (r == null)
            {
                throw new IllegalArgumentException("runnable == null");
            }
            mRunnable = r;
        }
        
        /**
         * 获取存储的任务对象
         * 
         * @return Runnable 存储的任务对象
         */
        Runnable getRunnable()
        {
            return mRunnable;
        }
        
        /**
         * 获取简单的名称, 匿名类会把包名去掉
         * 
         * @return 返回String类的名称
         */
        String getSimpleName()
        {
            return getSimpleName(mRunnable.getClass().getName());
        }
        
        /**
         * 获取类名，如果是匿名类去掉包名，否则返回传入的完整名称
         * 
         * @param className    String 类名
         * @return 类名
         */
        private String getSimpleName(final String className)
        {
            String name = className;
            // Only anonymous classes lose their package, because their names, such as com.a.Foo$1,
            // carry the enclosing class. The index > 0 test leaves names without a dot, or
            // starting with one, unchanged.
            if (mRunnable.getClass().isAnonymousClass())
            {
                final int index = name.lastIndexOf(".");
                if (index > 0)
                {
                    name = name.substring(index + 1);
                }
            }
            
            return name;
        }
        
        @Override
        public void run()
        {
            // Runs the inner task directly on the worker thread, and its exceptions propagate to
            // the pool, which passes them to afterExecute.
            mRunnable.run();
        }
        
        @Override
        public boolean equals(Object o)
        {
            if (this == o)
            {
                return true;
            }
            
            if (o instanceof HealthRunnable)
            {
                // Equality and the hash follow the inner runnable, which is what lets a new
                // wrapper find a queued task in remove.
                return mRunnable.equals(((HealthRunnable)o).mRunnable);
            }
            
            return false;
        }
        
        @Override
        public int hashCode()
        {
            return mRunnable.hashCode();
        }
        
        @Override
        public String toString()
        {
            // Uses the inner toString, so for an anonymous class com.a.Foo$1@1a2b becomes
            // Foo$1@1a2b.
            return getSimpleName(mRunnable.toString());
        }
    }
}
