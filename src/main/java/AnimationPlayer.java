/*
 * Plays a frame-based sprite animation from a FrameData table. An animation is a list of frame
 * indices. selectAnimation picks one and places the step at its start, or at its end when
 * reversed. play draws the current frame and then steps with wraparound, raising finished for one
 * step per loop. drawFrame draws a frame as a series of image modules: it remaps each module's
 * transform and, when a flip state is given, combines it with that state and moves the module.
 */
import javax.microedition.lcdui.Graphics;

public final class AnimationPlayer
{
    public int animIndex; // which animation sequence is active
    public boolean finished; // set when the sequence wraps around, cleared on the next step

    private FrameData data; // source frame/animation data
    private int frameStep; // position within animation sequence
    private int frameIndex; // current frame index into FrameData.frames
    private boolean reverse; // if true, the sequence is played backwards
    private boolean enabled; // whether this animation player is active
    private byte flip; // current flip/transform state
    private boolean paused; // whether animation is paused

    public AnimationPlayer(FrameData data)
    {
        this.data = data;
        this.enabled = true;
    }

    public final boolean selectAnimation(int index)
    {
        if(index < 0 || index >= data.animationCount)
            return false;
        animIndex = index;
        // Reversed playback starts on the last step so that prevFrame counts down towards 0.
        if(reverse)
            frameStep = getStepCount() - 1;
        else
            frameStep = 0;
        setFrame(getFrameIndex(frameStep));
        finished = false;
        return true;
    }

    public final void setFrame(int index)
    {
        // An invalid index is ignored, and the previous frame stays current.
        if(index >= 0 && index < data.frameCount)
            frameIndex = index;
    }

    public final int getFrameCount()
    {
        return data.frameCount;
    }

    public final int getFrameWidth()
    {
        return getRight() - getLeft();
    }

    // Returns the frame index from the animation sequence at position n
    public final int getFrameIndex(int n)
    {
        // Animation rows hold the step count in slot 1 and frame indices from slot 4 on.
        return data.animations[animIndex][4 + n];
    }

    public final int getStepCount()
    {
        return data.animations[animIndex][1];
    }

    public final void nextFrame()
    {
        // Needs at least 1 step, since the modulo divides by the count. With 3 steps the step runs
        // 1, 2, 0, 1: finished turns true at 0 and turns false again on the next step.
        frameStep = (frameStep + 1) % getStepCount();
        setFrame(getFrameIndex(frameStep));
        if(!finished)
        {
            if(frameStep == 0)
                finished = true;
        }
        else
            finished = false;
    }

    private void prevFrame()
    {
        // Works like nextFrame in reverse: going below 0 wraps to the last step, and reaching that
        // step raises finished.
        if(frameStep == 0)
            frameStep = getStepCount() - 1;
        else
            frameStep--;
        setFrame(getFrameIndex(frameStep));
        if(!finished)
        {
            if(frameStep == getStepCount() - 1)
                finished = true;
        }
        else
            finished = false;
    }

    /**
     * Frame rows hold the module count in slot 1 and the left and right bounds in slots 4 and 5.
     */
    public final int getLeft()
    {
        // A frame with no modules has left and right 0.
        return data.frames[frameIndex][1] == 0 ? 0 : data.frames[frameIndex][4];
    }

    public final int getRight()
    {
        return data.frames[frameIndex][1] == 0 ? 0 : data.frames[frameIndex][5];
    }

    private byte mapTransform(int code)
    {
        // Codes other than 1 to 7, including 0, yield 0.
        byte trans = 0;
        switch(code)
        {
            case 2:
                trans = 4;
                break;
            case 6:
                trans = 3;
                break;
            case 3:
                trans = 2;
                break;
            case 5:
                trans = 1;
                break;
            case 4:
                trans = 7;
                break;
            case 1:
                trans = 6;
                break;
            case 7:
                trans = 5;
                break;
        }
        return trans;
    }

    public final void play(Graphics g, int dx, int dy)
    {
        if(!enabled)
            return;
        // The frame is drawn before the step changes, so a paused player keeps drawing the same
        // frame.
        drawFrame(g, dx, dy, frameIndex, flip);
        if(!paused)
        {
            if(reverse)
                prevFrame();
            else
                nextFrame();
        }
    }

    public final void draw(Graphics g, int dx, int dy)
    {
        if(!enabled)
            return;
        drawFrame(g, dx, dy, frameIndex, flip);
    }

    public final void drawFrame(Graphics g, int dx, int dy, int frameIdx, byte flipState)
    {
        // Module entries start at slot 8 and take four slots each: module id, x offset, y offset
        // and transform code.
        int offset = 8;

        for(int i = 0; i < data.frames[frameIdx][1]; i++)
        {
            int module = data.frames[frameIdx][offset + 0];
            int offsetX = data.frames[frameIdx][offset + 1];
            int offsetY = data.frames[frameIdx][offset + 2];
            byte transform = mapTransform(data.frames[frameIdx][offset + 3]);

            int clipX = data.modules[module][0];
            int clipY = data.modules[module][1];
            int regW = data.modules[module][2];
            int regH = data.modules[module][3];
            int destX, destY;

            if(flipState == 0)
            {
                destX = offsetX;
                destY = offsetY;
            }
            else
            {
                int w = regW;
                int h = regH;
                // Odd mapped transforms have width and height swapped before rotateRect.
                // drawRegion still takes the unswapped source size regW by regH.
                switch(transform)
                {
                    case 1:
                    case 3:
                    case 5:
                    case 7:
                        w = regH;
                        h = regW;
                        break;
                }
                transform = GraphicsUtil.transformTable[transform][flipState];
                int[] rotated = Util.rotateRect(new int[]{offsetX, offsetY, w, h}, flipState);
                destX = rotated[0];
                destY = rotated[1];
            }
            GraphicsUtil.drawRegion(g, data.image, dx + destX, dy + destY, clipX, clipY, regW, regH, transform, 20);
            offset += 4;
        }
    }
}
