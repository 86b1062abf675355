package de.brilaro.core.concurrent;

/**
 * thread relevant utilities
 */
public class ThreadUtils {

    /**
     * calculates the top most ThreadGroup of the current thread.
     * 
     * @return totalgroup.
     */
    public static ThreadGroup getUppermostThreadGroup() {
        ThreadGroup parent = Thread.currentThread().getThreadGroup();
        while (null != parent) {
            ThreadGroup tmp = parent.getParent();
            if (null == tmp || tmp == parent) {
                return parent;
            }
            parent = tmp;
        }
        return parent;
    }

    /**
     * 
     * this method switch the job of the given thread t to another
     * job. This is the case, if the given thread is a
     * SwitchThread which still accepts jobs.
     * otherwise a new Thread is created in the current thread's group.
     * 
     * @return the thread which executes the given job, the
     * given thread or a new thread
     */
    public static Thread switchThread(Thread t, Runnable job) {
        return switchThread(Thread.currentThread().getThreadGroup(), t, job);
    }

    /**
     * 
     * this method switch the job of the given thread t to another
     * job. This is the case, if the given thread is a
     * SwitchThread which still accepts jobs.
     * otherwise a new Thread is created from the threadGroup.
     * 
     * @return the thread which executes the given job
     * or a new thread
     */
    public static Thread switchThread(ThreadGroup tg, Thread t, Runnable job) {
        if (null != t && t instanceof SwitchThread) {
            SwitchThread ts = (SwitchThread) t;
            if (ts.trySwitch(job)) {
                return t;
            }
        }
        SwitchThread st = new SwitchThread(tg, t, job);
        st.start();
        return st;
    }

    /**
     * 
     * this method switch the job of the given thread t to another
     * job. This is the case, if the given thread is a
     * SwitchThread which still accepts jobs.
     * otherwise a new Thread is created.
     * 
     * the given job is wrapped so that interrupts are ignored.
     * 
     * @return the thread which executes the given job
     * or a new thread
     */
    public static Thread switchThreadIgnoreInterrupt(Thread t, Forked.Job job) {
        Runnable ri = Interrupt.wrapIgnoreInterrupt(job);
        return switchThread(t, ri);
    }

    /**
     * 
     * this method switch the job of the given thread t to another
     * job. This is the case, if the given thread is a
     * SwitchThread which still accepts jobs.
     * otherwise a new Thread is created. The new Thread is declared to
     * the given threadGroup.
     * 
     * the given job is wrapped so that interrupts are ignored.
     * 
     * @return the thread which executes the given job
     * or a new thread
     */
    public static Thread switchThreadIgnoreInterrupt(ThreadGroup tg, Thread t, Forked.Job job) {
        Runnable ri = Interrupt.wrapIgnoreInterrupt(job);
        return switchThread(tg, t, ri);
    }

    /**
     * 
     * class representing a thread which job can be switched at runtime.
     *
     */
    protected static class SwitchThread extends Thread {
        protected SwitchRunnable mJob;

        /*
         * (non-Javadoc)
         * 
         * @see java.lang.Thread#interrupt()
         */
        @Override
        public synchronized void interrupt() {
            mJob.interruptCurrentJob();
            super.interrupt();
        }

        /**
         * switchableThread.
         * 
         * @param tg to which the thread belongs to.
         * @param t the thread which is killed before the job runs.
         * @param r the job to execute.
         */
        public SwitchThread(ThreadGroup tg, Thread t, Runnable r) {
            super(tg, (Runnable) null);
            mJob = new SwitchRunnable(t, r);
        }

        /**
         * try to  overtake the state of an other thread.
         * 
         * @param job the new job to execute.
         * @return true if the job can be overtaken
         * otherwise false.
         */
        public synchronized boolean trySwitch(Runnable job) {
            if (mJob.trySwitch(job)) {
                return true;
            }
            return false;
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.lang.Thread#run()
         */
        @Override
        public void run() {
            mJob.run();
        }

        protected static class SwitchRunnable implements Runnable {
            Thread mThreadToKill;
            Runnable mJob;
            boolean mAcceptJobs = true;
            boolean mClearInterrupt;

            /**
             * 
             * @param t the thread which should be killed
             * before executing the job.
             * 
             * @param job the job which should executed.
             */
            public SwitchRunnable(Thread t, Runnable job) {
                mThreadToKill = t;
                mJob = job;
            }

            /**
             * stops the current job.
             */
            public synchronized void interruptCurrentJob() {
                mJob = null;
            }

            /**
             * try to overtake the state of an other thread.
             * 
             * @param job the new job to execute.
             * @return true if the job can be overtaken
             * otherwise false.
             */
            synchronized boolean trySwitch(final Runnable job) {
                if (mAcceptJobs) {
                    mJob = job;
                    // prevent for slaying the new job
                    mClearInterrupt = true;
                    return true;
                }
                return false;
            }

            @Override
            public void run() {
                if (null != mThreadToKill) {
                    while (mThreadToKill.isAlive()) {
                        mThreadToKill.interrupt();
                        try {
                            mThreadToKill.join(5);
                        } catch (InterruptedException e) {
                        }
                    }
                }
                final Runnable job;
                synchronized (this) {
                    mAcceptJobs = false;
                    if (null == mJob) {
                        return;
                    }
                    job = mJob;
                    if (mClearInterrupt) {
                        Thread.interrupted();
                    }
                }
                job.run();
            }
        }
    }
}
