package com.tellalio.android.common.animations;

import android.os.Handler;

/**
 * When you need to animate a ProgressMeter between his minimum and maximum values you can use this class. The
 * desired progress is clamped to the connected ProgressMeter's minimum and maximum progress. You can stop a running
 * animation with {@link ProgressAnimator#abort()}. You must call {@link ProgressAnimator#start()} method after setting
 * up the ProgressAnimator with the desired progress and animation's step delay. 
 * <br><br>
 * The animation runs on the {@link Handler} returned by the ProgressMeter's getAnimationHandler(), which also
 * receives empty messages with one of the notification types:
 * <pre>
 * - {@link ProgressAnimator#ANIMATION_STARTED} -> The animation has been started.
 * - {@link ProgressAnimator#ANIMATION_ENDED} -> The animation has finished.
 * </pre>
 * <br>
 * 
 */
public class ProgressAnimator implements Runnable {
   /**
    * Notification that the animation has started.
    */
   public static final int ANIMATION_STARTED = 0x0100;
   
   /**
    * Notification that the animation has finished.
    */
   public static final int ANIMATION_ENDED = 0x0101;
   
   /**
    * instance of ProgressMeter that this animator is controlling
    */
   private ProgressMeter progressMeter;
   
   /**
    * progress value the animation is heading to
    */
   private int desiredProgress;
   
   /**
    * animation step delay that determines the speed of the animation 
    */
   private int animationStepDelay = 100; // milliseconds
   
   /**
    * internal flag that determines if this ProgressAnimator is running
    */
   private boolean running = false;
   
   /**
    * handler taken from the ProgressMeter, used for posting animation steps and notifications
    */
   private Handler handler;
   
   /**
    * how many progress steps are added to the current's progress value each time 
    */
   private int progressStep = 1;
   
   /**
    * Creates a new instance of a ProgressAnimator Connected to the given ProgressMeter object.
    * 
    * @param progressMeter
    *       A non-null object that extends ProgressMeter class.
    *       
    * @throws NullPointerException
    *       Thrown if a null reference is given as the first parameter.
    */
   public ProgressAnimator(ProgressMeter progressMeter) {
      if (progressMeter == null) {
         throw new NullPointerException("You can't initialize a new ProgressAnimator withouth a " +
               "ProgressMeter!");
      }
      this.progressMeter = progressMeter;
   }
   
   /**
    * Clamped to the meter's bounds at call time. For example, with min 0 and max 100, 150 becomes
    * 100 and -5 becomes 0. If the bounds change later, the value is not clamped again.
    */
   public void setDesiredProgress(int desiredProgress) {
      if (desiredProgress < this.progressMeter.getProgressMin()) {
         this.desiredProgress = this.progressMeter.getProgressMin();
      }
      else {
         if (desiredProgress > this.progressMeter.getProgressMax()) {
            this.desiredProgress = this.progressMeter.getProgressMax();
         }
         else {
            this.desiredProgress = desiredProgress;
         }
      }
   }
   
   /**
    * Set a desired delay in milliseconds for the animation step.
    * <pre>
    * eg: if you want the animation to finish in a total time of 1.5 seconds you can supply :
    *    desiredAnimationTotalTime = 1500 
    * and set the step delay as:
    *    stepDelay = desiredAnimationTotalTime / numberOfSteps     
    * 
    * </pre>
    * @param stepDelay
    *          Number of milliseconds between progress changes if the meter is animated. 
    */
   public void setAnimationStepDelay(int stepDelay) {
      this.animationStepDelay = stepDelay;
   }
   
   /**
    * Stops the currently running animation if any. Nothing happens if no animation is running.
    */
   public void abort(){
      // running is set only inside run() once a step moves the meter. So between start() and the
      // first moving step this does nothing, and it does not post ANIMATION_ENDED.
      if (this.running) {
         try {
            this.handler.removeCallbacks(this);
         }
         catch (Exception e) {
            e.printStackTrace();
         }
         this.running = false;
         this.handler.sendEmptyMessage(ANIMATION_ENDED);
      }
   }
   
   /**
    * Checks to see if this ProgressAnimator is running (a scheduled animation is in progress).
    * 
    * @return boolean
    *          True if a currently running animation is in progress, false otherwise.
    */
   public boolean isRunning() {
      return this.running;
   }
   
   /**
    * Starts animating the ProgressMeter from getProgress() to the desired progress.
    */
   public void start() {
      // The handler is fetched again on every start. ANIMATION_STARTED is queued before the first
      // step, so receivers see it before any progress change.
      this.handler = this.progressMeter.getAnimationHandler();
      
      this.handler.sendEmptyMessage(ANIMATION_STARTED);
      this.handler.post(this);
   }
   
   /**
    * internal method posted to the animation handler, performing one animation step
    */
   @Override
   public void run() {
      // The stop test needs exact equality, so progress must land on desiredProgress. With
      // progressStep 1 and a clamped target it does.
      if (this.progressMeter.getProgress() == this.desiredProgress) {
         // Drops any other queued copies of this runnable, for example after start() was called
         // twice.
         this.handler.removeCallbacks(this);
         this.running = false;
         
         this.handler.sendEmptyMessage(ANIMATION_ENDED);
      }
      else {
         this.running = true;
         
         if (this.progressMeter.getProgress() < this.desiredProgress) {
            // increment animation
            this.progressMeter.setProgress(this.progressMeter.getProgress() + this.progressStep);
         }
         else {
            // decrement animation
            this.progressMeter.setProgress(this.progressMeter.getProgress() - this.progressStep);
         }
         
         // Each step reposts itself. The total time is about distance times delay: 0 to 50 at 100
         // ms takes roughly 5 seconds.
         this.handler.postDelayed(this, this.animationStepDelay);
      }
   }
}
