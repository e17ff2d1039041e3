/*
 * Loads a compiled script from a stream and interprets it one instruction at a time. The script is
 * made of global slot counts, constant strings, a variable-length instruction stream and optional
 * global arrays. The current SlotBank frame's count field is the program counter, and its int,
 * string and array slots act as registers. Instructions do arithmetic, comparisons, jumps, frame
 * push and pop for calls, string and array work, and named API calls routed by prefix to the
 * handle* methods. Runners built with a parent share its program, globals, lock and stop flag but
 * get their own frame, so each registered event callback runs on its own child runner. Event
 * callbacks run synchronously on the caller's thread, while instructions 52 and 82 start new
 * threads.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import morange.smartui.SmartCanvas;
import morange.smartui.smartview.VM.MoArray;

/**
 * Runnable so a runner can execute on its own thread starting at frame.count, CommandListener so
 * message-box and progress commands reach the script, and MessageHandler so it can receive data
 * through handle.
 */
public class ScriptRunner implements Runnable, CommandListener, MessageHandler
{

    /**
     * Item listener slots map item ids to callback instruction indexes and hold the runner that
     * executes them. The empty id is the entry used for any item without its own mapping. Each
     * slot is created lazily the first time its view.on* call runs.
     */
    private ListenerSlot itemListener;
    private ListenerSlot itemFocusListener;
    private ListenerSlot itemUnfocusListener;
    private ListenerSlot itemStateListener;
    private ListenerSlot itemInputListener;
    /**
     * Callback instruction indexes for the single-callback events. A value of -1 means no callback
     * is registered. Each is set together with the matching runner field below by handleView and
     * is read by the fire* methods.
     */
    private int msgBoxKeyId = -1;
    private int touchId = -1;
    private int paintId = -1;
    private int msgBoxId = -1;
    private int progressId = -1;
    private int showMenuId = -1;
    private int leaveId = -1;
    private int imagesLoadedId = -1;
    private int pushId = -1;
    /**
     * Child runners, one per event kind, built from this runner so they share its bytecode,
     * globals, lock and stop flag. Each is created when its callback is registered and set to null
     * when the script registers a negative index.
     */
    private ScriptRunner keyRunner = null;
    private ScriptRunner touchRunner = null;
    private ScriptRunner paintRunner = null;
    private ScriptRunner msgBoxRunner = null;
    private ScriptRunner progressRunner = null;
    private ScriptRunner showMenuRunner = null;
    private ScriptRunner leaveRunner = null;
    private ScriptRunner imagesLoadedRunner = null;
    private ScriptRunner pushRunner = null;
    /**
     * All instructions stored back to back. codeOffsets[k] is the byte offset of instruction k, so
     * frame.count, jump targets and callback ids are instruction indexes, not byte offsets.
     */
    private byte bytecode[];
    private int codeOffsets[];
    public BaseScreen view;
    /**
     * Current frame: count is the program counter, and slot 0 of each kind carries call results,
     * return values and callback arguments.
     */
    public SlotBank frame = new SlotBank(null);
    /**
     * Saved caller frames. pushFrame and popFrame are synchronized on this runner and are the only
     * code that changes the stack.
     */
    private Stack frameStack = new Stack();
    /**
     * Graphics of the paint in progress. It is set only by paint(), and handleGraphics returns
     * without drawing while it is null.
     */
    private Graphics pgc;
    /**
     * The four global tables below are shared by reference with every child runner, so a store
     * made by one runner is seen by all of them.
     */
    private int globalInts[];
    private String globalStrings[];
    private MoArray globalArrays[];
    private String constStrings[];
    /**
     * Monitor shared with all child runners. Instruction 51 waits on it, and stop, the key, touch
     * and item dispatchers, commandAction and fireProgress notify it. A script waiting on it
     * therefore resumes once an event has been handled.
     */
    private Object lock;
    /**
     * A one-element array, so that children copy a reference to the same flag. When stop() clears
     * it, every runner of the family leaves run() at its next instruction boundary.
     */
    private volatile boolean runFlag[] = {
        true
    };
    /**
     * Base URL of the page. It is used to scope db keys and appears in the debug timing logs.
     */
    private String baseUrl;
    /**
     * Reset to true at the start of each run() and set to false when the run ends on an error or
     * on stop. The event dispatchers treat false as "event handled".
     */
    private boolean completed = true;

    /**
     * Child constructor: it copies references, not contents, so the program, globals, lock and
     * stop flag are shared while the frame is this instance's own. With a null parent codeOffsets
     * stays null, and run() returns at once.
     */
    public ScriptRunner(ScriptRunner parent)
    {
        if(parent != null)
        {
            view = parent.view;
            baseUrl = parent.baseUrl;
            bytecode = parent.bytecode;
            codeOffsets = parent.codeOffsets;
            globalInts = parent.globalInts;
            globalStrings = parent.globalStrings;
            globalArrays = parent.globalArrays;
            constStrings = parent.constStrings;
            lock = parent.lock;
            runFlag = parent.runFlag;
        }
    }

    /**
     * Root constructor: it takes its base URL from the screen, creates a fresh lock that all later
     * children will share, and reads the program from the stream.
     */
    public ScriptRunner(BaseScreen bs, InputStream in)
        throws IOException
    {
        view = bs;
        baseUrl = bs.getBaseUrl();
        lock = new Object();
        load(in);
    }

    /**
     * Reads the script format in order: a version int, then the global int, global string and
     * constant string counts, the constants, the instructions and the optional arrays. Any version
     * other than 1 returns before reading more, which leaves codeOffsets null so run() does
     * nothing.
     */
    public final void load(InputStream in)
        throws IOException
    {
        int i = IoUtil.readInt(in);
        if(i != 1)
            return;
        globalInts = new int[IoUtil.readInt(in)];
        globalStrings = new String[IoUtil.readInt(in)];
        // Global strings are passed through StringUtil.fillEmpty right after allocation, before
        // any instruction can read them.
        StringUtil.fillEmpty(globalStrings);
        // Each constant is read as one block by IoUtil.readBytes and converted. Instruction 16 and
        // describe index this table with an operand.
        constStrings = new String[IoUtil.readInt(in)];
        for(int k = 0; k < constStrings.length; k++)
            constStrings[k] = StringUtil.nonNull(StringUtil.fromBytes(IoUtil.readBytes(in)));

        // Number of instructions, which is also the length of codeOffsets and the bound of both
        // interpreter loops.
        i = IoUtil.readCount(in);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // pos tracks the offset of the last byte written, so it starts at -1 and ++pos yields the
        // opcode's offset. For example, the first instruction sits at 0. If it has operand count 2
        // with operands of 1 and 2 bytes, it fills bytes 0 to 4, and the next instruction's offset
        // is 5.
        int pos = -1;
        codeOffsets = new int[i];
        // each instruction: opcode byte, operand count byte, then variable-length operands
        for(int m = 0; m < codeOffsets.length; m++)
        {
            int j;
            baos.write(j = in.read());
            codeOffsets[m] = ++pos;
            int j1;
            baos.write(j1 = in.read());
            pos++;
            // Each operand is a varint: bytes are copied while the high bit is set, and the first
            // byte without it ends the operand. The bytes are kept undecoded here, and
            // IoUtil.readVarInt decodes them again on every execution.
            for(int n = 0; n < j1; n++)
            {
                int b;
                do
                {
                    baos.write(b = IoUtil.readByte(in));
                    pos++;
                } while((b & 0x80) != 0);
            }

        }

        bytecode = baos.toByteArray();
        baos.close();
        // Debug only: forces a collection and logs free memory after the code is loaded, for
        // comparison with the FMO2 value below.
        if(MORANGE.midlet.DEBUG)
        {
            System.gc();
            long mem;
            MORANGE.log((new StringBuffer()).append("FMO1: ").append(mem = Runtime.getRuntime().freeMemory()).toString());
        }
        // The global array section is read only if the stream still reports available bytes.
        // Otherwise globalArrays stays null for the root runner and for every child copied from
        // it.
        if(in.available() > 0)
        {
            globalArrays = new MoArray[IoUtil.readInt(in)];
            for(int i1 = 0; i1 < globalArrays.length; i1++)
            {
                String str = StringUtil.fromBytes(IoUtil.readBytes(in));
                // Each global array is built by parsing its serialized text with the
                // MoArray(String) constructor.
                globalArrays[i1] = new MoArray(str);
            }

        }
        if(MORANGE.midlet.DEBUG)
        {
            System.gc();
            long mem;
            MORANGE.log((new StringBuffer()).append("FMO2: ").append(mem = Runtime.getRuntime().freeMemory()).toString());
        }
    }

    /**
     * Clears the shared flag before notifying, so runners woken from instruction 51 see the flag
     * at their next check and leave their loop. Waits on string monitors from instruction 74,
     * sleeps and synchronous requests are not woken by this.
     */
    public final void stop()
    {
        runFlag[0] = false;
        synchronized(lock)
        {
            lock.notifyAll();
        }
    }

    /**
     * Saves the current frame and continues in a new SlotBank linked to it. The caller's count
     * stays in the saved frame, which is what lets instruction 42 resume after the call.
     */
    private synchronized void pushFrame()
    {
        frameStack.push(frame);
        frame = new SlotBank(frame);
    }

    /**
     * On an empty stack the current frame is kept, so a return at the outermost level continues in
     * the same frame instead of failing.
     */
    private synchronized void popFrame()
    {
        if(!frameStack.empty())
            frame = (SlotBank)frameStack.pop();
    }

    /**
     * Same fetch, decode and execute loop as run(), but bounded by a 300000 ms budget. It ignores
     * runFlag and the idle sleep, does not update completed and shows no error panel. fireLeave
     * uses it so a leave handler cannot block forever.
     */
    public final void runWithTimeout()
    {
        long startMs = System.currentTimeMillis();
        if(MORANGE.midlet.DEBUG)
            MORANGE.log((new StringBuffer()).append("OL1 ").append(baseUrl).toString());
        // op has room for an opcode plus seven operands, which is the most any instruction here
        // reads (instruction 78 uses op[7]). ipa is a one-element cursor so that IoUtil.readVarInt
        // can advance the read position.
        int op[] = new int[8];
        int ipa[] = {
            0
        };
        byte opCount = 0;
        // stops on the first error or after five minutes
        while(frame.count < codeOffsets.length && System.currentTimeMillis() - startMs < 300000L)
        {
            try
            {
                // Looks up the current instruction's byte offset, reads the opcode and operand
                // count as signed bytes, then decodes each varint operand into op[1..opCount].
                int ip = codeOffsets[frame.count];
                op[0] = bytecode[ip++];
                opCount = bytecode[ip++];
                ipa[0] = ip;
                for(int i = 1; i <= opCount; i++)
                    op[i] = IoUtil.readVarInt(bytecode, ipa);

                execute(op);
                // A successful instruction skips the break below, so the loop ends only on an
                // error, on the time budget, or when count passes the last instruction.
                continue;
            }
            catch(Throwable e)
            {
                // The error and the decoded instruction are logged, and the break that follows
                // stops the script.
                MORANGE.log((new StringBuffer()).append("OL.error: ").append(e).append(" ").append(describe(op, opCount, constStrings)).toString());
            }
            break;
        }
        if(MORANGE.midlet.DEBUG)
            MORANGE.log((new StringBuffer()).append("OL2 ").append(baseUrl).append(" ").append(System.currentTimeMillis() - startMs).append(" ms").toString());
    }

    public void run()
    {
        // A payload of another version loaded nothing
        if(codeOffsets == null)
            return;
        // The start time is used only for the debug timing log at the end.
        long startMs = System.currentTimeMillis();
        if(MORANGE.midlet.DEBUG)
            MORANGE.log((new StringBuffer()).append("VS1 ").append(baseUrl).toString());
        int op[] = new int[8];
        int ipa[] = {
            0
        };
        byte opCount = 0;
        // Runners are reused for every firing of their event, so the flag is reset before each
        // run.
        completed = true;
        // The loop ends once count reaches the instruction total. endScript sets count to the last
        // index, and the increment at the end of execute moves it past the end.
        while(frame.count < codeOffsets.length) 
        {
            try
            {
                int ip = codeOffsets[frame.count];
                op[0] = bytecode[ip++];
                opCount = bytecode[ip++];
                ipa[0] = ip;
                for(int i = 1; i <= opCount; i++)
                    op[i] = IoUtil.readVarInt(bytecode, ipa);

                execute(op);
                // While the midlet reports idle, each instruction is followed by a 100 ms pause,
                // which slows the script without stopping it.
                if(MORANGE.midlet.isIdle)
                    try
                    {
                        Thread.sleep(100L);
                    }
                    catch(Exception exception) { }
            }
            catch(Throwable e)
            {
                // Describing the failed instruction is wrapped separately, so an error while
                // formatting it, such as a bad constant index, still lets the original error
                // message be logged.
                String msg = (new StringBuffer()).append("VEr: ").append(e).toString();
                try
                {
                    msg = (new StringBuffer()).append(msg).append(" ").append(describe(op, opCount, constStrings)).toString();
                }
                catch(Exception e1)
                {
                    MORANGE.log((new StringBuffer()).append("VEr1: ").append(e1).toString());
                }
                MORANGE.log(msg);
                // The error panel is opened only when this runner's screen is in the foreground.
                // The failure is logged in every case.
                if(view.isForeground())
                    SmartCanvas.manager.current.openPanel(msg, 1);
                completed = false;
                break;
            }
            // The stop flag is checked only between instructions. A sleep, a synchronous request
            // or a string-monitor wait finishes before the runner can see it.
            if(!runFlag[0])
            {
                completed = false;
                break;
            }
        }
        if(MORANGE.midlet.DEBUG)
            MORANGE.log((new StringBuffer()).append("VS2 ").append(baseUrl).append(" ").append(System.currentTimeMillis() - startMs).append(" ms").append(" ").append(completed).toString());
    }

    /**
     * The slot accessors below always use the current frame, so after a push or pop the same index
     * refers to different storage.
     */
    private int getInt(int index)
    {
        return frame.intSlots[index];
    }

    private void setInt(int index, int value)
    {
        frame.intSlots[index] = value;
    }

    private String getString(int index)
    {
        return frame.stringSlots[index];
    }

    /**
     * Strings stored through this setter go through StringUtil.nonNull. Handlers that write
     * frame.stringSlots directly bypass it.
     */
    private void setString(int index, String value)
    {
        frame.stringSlots[index] = StringUtil.nonNull(value);
    }

    private MoArray getArray(int index)
    {
        return frame.arraySlots[index];
    }

    private void setArray(int index, MoArray array)
    {
        frame.arraySlots[index] = array;
    }

    /**
     * Sets count to the last valid index. Inside execute, the trailing increment then moves it to
     * the length and the run loop stops. For example, with 50 instructions count becomes 49, then
     * 50. The dispatchers call it on a reused runner before setting their own start index.
     */
    public final void endScript()
    {
        frame.count = codeOffsets.length - 1;
    }

    // executes one decoded instruction; op[0] is the opcode, op[1..] its operands
    private void execute(int op[])
        throws Exception
    {
        // The comparison opcodes 33 to 38 share one layout: op[1] is the jump target and op[2] and
        // op[3] are int slots. On a match count becomes target-1, so after the trailing increment
        // the next instruction is the target. For example, with op {35,10,2,3}, slot 2 = 1 and
        // slot 3 = 4, 1<4 holds, count becomes 9 and execution continues at 10.
        switch(op[0])
        {
        case 33: // '!'
        case 34: // '"'
        case 35: // '#'
        case 36: // '$'
        case 37: // '%'
        case 38: // '&'
            int i = getInt(op[2]);
            int c = getInt(op[3]);
            boolean match = false;
            switch(op[0])
            {
            case 33: // '!'
                match = i == c;
                break;

            case 34: // '"'
                match = i != c;
                break;

            case 35: // '#'
                match = i < c;
                break;

            case 36: // '$'
                match = i <= c;
                break;

            case 37: // '%'
                match = i > c;
                break;

            case 38: // '&'
                match = i >= c;
                break;
            }
            if(match)
                frame.count = op[1] - 1;
            break;

        // Unconditional jump to the instruction index in op[1], using the same target-1
        // adjustment.
        case 39: // '\''
            frame.count = op[1] - 1;
            break;

        case 0: // '\0'
            endScript();
            break;

        // Opens a new frame without jumping, so the following instructions work on fresh slots.
        case 1: // '\001'
            pushFrame();
            break;

        // Computed call: a frame is pushed and execution jumps to the index held in int slot op[1]
        // of the new frame, not of the caller's.
        case 77: // 'M'
            pushFrame();
            frame.count = getInt(op[1]) - 1;
            break;

        case 2: // '\002'
            popFrame();
            break;

        // Pops the frame but keeps the inner frame's count, so execution continues after this
        // instruction while the slots are the caller's again.
        case 3: // '\003'
            int cntMemory = frame.count;
            popFrame();
            frame.count = cntMemory;
            break;

        // The binary int opcodes 4 to 13 share one layout: op[1] is the destination slot and op[2]
        // and op[3] are the source slots. Results wrap on overflow.
        case 4: // '\004'
            setInt(op[1], getInt(op[2]) + getInt(op[3]));
            break;

        case 5: // '\005'
            setInt(op[1], getInt(op[2]) - getInt(op[3]));
            break;

        case 6: // '\006'
            setInt(op[1], getInt(op[2]) * getInt(op[3]));
            break;

        // A zero divisor makes this and the remainder opcode throw ArithmeticException, which ends
        // the run with an error.
        case 7: // '\007'
            setInt(op[1], getInt(op[2]) / getInt(op[3]));
            break;

        case 8: // '\b'
            setInt(op[1], getInt(op[2]) % getInt(op[3]));
            break;

        // As in Java, only the low five bits of the shift count are used, so a count of 33 shifts
        // by 1.
        case 9: // '\t'
            setInt(op[1], getInt(op[2]) << getInt(op[3]));
            break;

        case 10: // '\n'
            setInt(op[1], getInt(op[2]) >> getInt(op[3]));
            break;

        case 11: // '\013'
            setInt(op[1], getInt(op[2]) & getInt(op[3]));
            break;

        case 12: // '\f'
            setInt(op[1], getInt(op[2]) | getInt(op[3]));
            break;

        case 13: // '\r'
            setInt(op[1], getInt(op[2]) ^ getInt(op[3]));
            break;

        case 14: // '\016'
            setInt(op[1], ~getInt(op[2]));
            break;

        // Loads the decoded operand itself as a literal, not a slot value. Opcode 53 does the
        // same.
        case 15: // '\017'
            setInt(op[1], op[2]);
            break;

        // Loads the constant string whose index is op[2]. That operand is also printed as the
        // constant's text by describe.
        case 16: // '\020'
            setString(op[1], constStrings[op[2]]);
            break;

        case 17: // '\021'
            int v = getInt(op[1]);
            setInt(op[1], getInt(op[2]));
            setInt(op[2], v);
            break;

        case 18: // '\022'
            String tmpStr = getString(op[1]);
            setString(op[1], getString(op[2]));
            setString(op[2], tmpStr);
            break;

        case 19: // '\023'
            setInt(op[1], getInt(op[2]));
            break;

        case 20: // '\024'
            setString(op[1], getString(op[2]));
            break;

        // Opcodes 21 to 24 copy between frame slots and the shared global tables, so values stored
        // here outlive the current frame and are seen by every runner of the family.
        case 21: // '\025'
            setInt(op[1], globalInts[op[2]]);
            break;

        case 22: // '\026'
            globalInts[op[1]] = getInt(op[2]);
            break;

        case 23: // '\027'
            setString(op[1], globalStrings[op[2]]);
            break;

        case 24: // '\030'
            globalStrings[op[1]] = getString(op[2]);
            break;

        // Opcodes 25 to 28 read or write a named field of the item whose id is in a string slot.
        // Opcodes 29 to 32 do the same for the item found by findItemAt with an int slot. When no
        // item is found nothing happens, and the destination slot keeps its old value.
        case 25: // '\031'
            QueueEntry qe;
            if((qe = view.findItem(getString(op[2]))) != null)
                setString(op[1], qe.getString(getString(op[3])));
            break;

        case 26: // '\032'
            QueueEntry qe1;
            if((qe1 = view.findItem(getString(op[1]))) != null)
                qe1.setInt(getString(op[2]), getInt(op[3]));
            break;

        case 27: // '\033'
            QueueEntry qe2;
            if((qe2 = view.findItem(getString(op[2]))) != null)
                setInt(op[1], qe2.getInt(getString(op[3])));
            break;

        case 28: // '\034'
            QueueEntry qe3;
            if((qe3 = view.findItem(getString(op[1]))) != null)
                qe3.setString(getString(op[2]), getString(op[3]));
            break;

        case 29: // '\035'
            QueueEntry qe4;
            if((qe4 = view.findItemAt(getInt(op[2]))) != null)
                setString(op[1], qe4.getString(getString(op[3])));
            break;

        case 30: // '\036'
            QueueEntry qe5;
            if((qe5 = view.findItemAt(getInt(op[1]))) != null)
                qe5.setInt(getString(op[2]), getInt(op[3]));
            break;

        case 31: // '\037'
            QueueEntry qe6;
            if((qe6 = view.findItemAt(getInt(op[2]))) != null)
                setInt(op[1], qe6.getInt(getString(op[3])));
            break;

        case 32: // ' '
            QueueEntry qe7;
            if((qe7 = view.findItemAt(getInt(op[1]))) != null)
                qe7.setString(getString(op[2]), getString(op[3]));
            break;

        // Sleeps the current runner for the number of milliseconds in the slot. Any exception,
        // including the IllegalArgumentException that Thread.sleep throws for a negative value, is
        // ignored.
        case 40: // '('
            try
            {
                Thread.sleep(getInt(op[1]));
            }
            catch(Exception exception) { }
            break;

        // Call to a literal instruction index: it pushes a frame, then jumps with the usual
        // target-1 adjustment.
        case 41: // ')'
            pushFrame();
            frame.count = op[1] - 1;
            break;

        // Return: slot 0 of each kind in the callee is copied into the caller frame after the pop,
        // so these three slots carry return values. If anything here throws, the script ends
        // instead of failing.
        case 42: // '*'
            try
            {
                int tmpInt = frame.intSlots[0];
                String tmpStr1 = frame.stringSlots[0];
                MoArray tmpArr = frame.arraySlots[0];
                popFrame();
                frame.intSlots[0] = tmpInt;
                frame.stringSlots[0] = tmpStr1;
                frame.arraySlots[0] = tmpArr;
            }
            catch(Exception exception1)
            {
                endScript();
            }
            break;

        // API call with array arguments based at slot 0. Opcode 81 is the same call with an
        // explicit array base in op[4].
        case 43: // '+'
            dispatchApi(getString(op[1]), op[2], op[3], 0);
            break;

        // Converts an int slot to its decimal text. Opcode 45 goes the other way, through
        // StringUtil.parseInt with radix 10.
        case 44: // ','
            setString(op[1], String.valueOf(getInt(op[2])));
            break;

        case 45: // '-'
            setInt(op[1], StringUtil.parseInt(getString(op[2]), 10, 0));
            break;

        case 46: // '.'
            setInt(op[1], getString(op[2]).length());
            break;

        // Lexicographic compareTo result, not just -1/0/1. For example, "abc" against "abd" gives
        // -1, and "b" against "a" gives 1.
        case 47: // '/'
            setInt(op[1], getString(op[2]).compareTo(getString(op[3])));
            break;

        // A positive length takes that many characters from b, and otherwise the string is taken
        // from b to its end. For example, "hello" with b=1 and l=3 gives "ell", and with l=0 gives
        // "ello". An out-of-range b or l throws StringIndexOutOfBoundsException and ends the run.
        case 48: // '0'
            String str2 = getString(op[2]);
            int b = getInt(op[3]);
            int l = getInt(op[4]);
            String substring = l > 0 ? str2.substring(b, b + l) : str2.substring(b);
            setString(op[1], substring);
            break;

        case 49: // '1'
            setString(op[1], (new StringBuffer()).append(getString(op[2])).append(getString(op[3])).toString());
            break;

        case 50: // '2'
            setString(op[1], StringUtil.replace(getString(op[2]), getString(op[3]), getString(op[4])));
            break;

        // Waits on the shared lock for up to the slot's milliseconds, where 0 means until
        // notified. stop and the event dispatchers notify this lock, so a script can block here
        // until the next handled event.
        case 51: // '3'
            synchronized(lock)
            {
                try
                {
                    lock.wait(getInt(op[1]));
                }
                catch(Exception exception2) { }
            }
            break;

        // Starts a child runner on a new thread at the literal index op[1]. No -1 is needed
        // because run() executes the instruction at count before any increment.
        case 52: // '4'
            int id = op[1];
            ScriptRunner newRunner = new ScriptRunner(this);
            newRunner.frame.count = id;
            (new Thread(newRunner)).start();
            break;

        case 53: // '5'
            setInt(op[1], op[2]);
            break;

        case 54: // '6'
            setString(op[1], StringUtil.urlEncode(getString(op[2])));
            break;

        // Opcodes 55 to 58 copy array references, not contents, so an array changed through one
        // slot changes for every slot and global that holds it.
        case 55: // '7'
            setArray(op[1], globalArrays[op[2]]);
            break;

        case 56: // '8'
            globalArrays[op[1]] = getArray(op[2]);
            break;

        case 57: // '9'
            setArray(op[1], getArray(op[2]));
            break;

        case 58: // ':'
            MoArray tmpa = getArray(op[1]);
            setArray(op[1], getArray(op[2]));
            setArray(op[2], tmpa);
            break;

        // Identity test with inverted values: the result is 0 when both slots hold the same object
        // and -1 otherwise, even when the contents are equal.
        case 59: // ';'
            setInt(op[1], getArray(op[2]) == getArray(op[3]) ? 0 : -1);
            break;

        case 60: // '<'
            setInt(op[1], getArray(op[2]).size());
            break;

        case 61: // '='
            setString(op[1], getArray(op[2]).toString());
            break;

        case 62: // '>'
            setArray(op[1], new MoArray(getString(op[2])));
            break;

        // Stores 1 if the array has the key in the string slot, else 0.
        case 63: // '?'
            setInt(op[1], getArray(op[2]).containsKey(getString(op[3])) ? 1 : 0);
            break;

        // Looks up a key: op[4] is the array, op[5] the key slot, and op[1] to op[3] the string,
        // int and array destinations. The entry is a key/value pair, and a missing key is logged
        // and thrown, ending the run. The value goes to the destination matching its runtime type.
        case 64: // '@'
            MoArray array;
            String key;
            Object data[];
            if((data = (array = getArray(op[4])).getByKey(key = getString(op[5]))) == null)
            {
                String msg;
                MORANGE.log(msg = (new StringBuffer()).append("AGKNull: K=").append(key).append(" A=").append(array.toString()).toString());
                throw new Exception(msg);
            }
            Object value = data[1];
            assignValue(op[1], op[2], op[3], value, true);
            break;

        // Puts a value under a key, taking it from the first non-negative source in the order
        // string, int, array. When all three sources are negative nothing is stored.
        case 65: // 'A'
            MoArray array0 = getArray(op[1]);
            String key0 = getString(op[2]);
            int strSrc = op[3];
            int intSrc = op[4];
            int arrSrc = op[5];
            if(strSrc >= 0)
                array0.put(key0, getString(strSrc));
            else
            if(intSrc >= 0)
                array0.put(key0, new Integer(getInt(intSrc)));
            else
            if(arrSrc >= 0)
                array0.put(key0, getArray(arrSrc));
            break;

        // Reads the entry at an index: op[5] is the array, op[6] the index slot, and op[4] an
        // optional destination for the entry's key. A missing entry, or a requested key that is
        // null, is logged and thrown.
        case 66: // 'B'
            MoArray array1 = getArray(op[5]);
            int idx = getInt(op[6]);
            Object data0[];
            if((data0 = array1.get(idx)) == null)
            {
                String msg1;
                MORANGE.log(msg1 = (new StringBuffer()).append("AGINull: I=").append(idx).append(" A=").append(array1.toString()).toString());
                throw new Exception(msg1);
            }
            // When the key is copied out, fallback assignment is turned off, so the value lands
            // only in a non-negative destination of its own type.
            boolean stringChanged = true;
            if(op[4] >= 0)
            {
                if(data0[0] == null)
                {
                    String msg2;
                    MORANGE.log(msg2 = (new StringBuffer()).append("AGIKNull: I=").append(idx).append(" A=").append(array1.toString()).toString());
                    throw new Exception(msg2);
                }
                setString(op[4], (String)data0[0]);
                stringChanged = false;
            }
            assignValue(op[1], op[2], op[3], data0[1], stringChanged);
            break;

        // Overwrites the entry at an index, with the same source priority as opcode 65.
        case 67: // 'C'
            MoArray array2 = getArray(op[1]);
            int idx0 = getInt(op[2]);
            int strSrc1 = op[3];
            int intSrc1 = op[4];
            int arrSrc1 = op[5];
            if(strSrc1 >= 0)
                array2.set(idx0, getString(strSrc1));
            else
            if(intSrc1 >= 0)
                array2.set(idx0, new Integer(getInt(intSrc1)));
            else
            if(arrSrc1 >= 0)
                array2.set(idx0, getArray(arrSrc1));
            break;

        case 68: // 'D'
            getArray(op[1]).removeAt(getInt(op[2]));
            break;

        case 69: // 'E'
            getArray(op[1]).removeKey(getString(op[2]));
            break;

        // Appends a value, using op[2] to op[4] as the string, int and array sources in that
        // priority.
        case 70: // 'F'
            MoArray array3 = getArray(op[1]);
            int strSrc2 = op[2];
            int intSrc2 = op[3];
            int arrSrc2 = op[4];
            if(strSrc2 >= 0)
                array3.add((Object)getString(strSrc2));
            else
            if(intSrc2 >= 0)
                array3.add(new Integer(getInt(intSrc2)));
            else
            if(arrSrc2 >= 0)
                array3.add(getArray(arrSrc2));
            break;

        // Inserts at the index in op[2]'s slot. A negative index skips the insert entirely,
        // without an error.
        case 71: // 'G'
            MoArray array4 = getArray(op[1]);
            int idx1 = getInt(op[2]);
            int strSrc3 = op[3];
            int intSrc3 = op[4];
            int arrSrc3 = op[5];
            if(idx1 >= 0)
            {
                if(strSrc3 >= 0)
                    array4.insert(idx1, getString(strSrc3));
                else
                if(intSrc3 >= 0)
                    array4.insert(idx1, new Integer(getInt(intSrc3)));
                else
                if(arrSrc3 >= 0)
                    array4.insert(idx1, getArray(arrSrc3));
            }
            break;

        // Opcodes 72 and 73 store MoArray.typeOf of the entry found by key or by index. The lookup
        // result is passed on unchecked.
        case 72: // 'H'
            setInt(op[1], MoArray.typeOf(getArray(op[2]).getByKey(getString(op[3]))));
            break;

        case 73: // 'I'
            setInt(op[1], MoArray.typeOf(getArray(op[2]).get(getInt(op[3]))));
            break;

        // Waits on the String object in the slot as a monitor, for up to the given milliseconds.
        // Only a notify through opcode 75 on that same String object wakes it; an equal string
        // held in another object does not.
        case 74: // 'J'
            String monitor;
            int millis = getInt(op[1]);
            if((monitor = getString(op[2])) != null)
                synchronized(monitor)
                {
                    try
                    {
                        monitor.wait(millis);
                    }
                    catch(Exception exception3) { }
                }
            break;

        case 75: // 'K'
            String obj;
            if((obj = getString(op[1])) != null)
                synchronized(obj)
                {
                    obj.notifyAll();
                }
            break;

        // Stores 1 if the entry at the index has a key and 0 if it has none. A missing entry is
        // logged and thrown.
        case 76: // 'L'
            MoArray array5 = getArray(op[2]);
            int idx2 = getInt(op[3]);
            Object data1[] = array5.get(idx2);
            if(data1 == null)
            {
                String msg3;
                MORANGE.log(msg3 = (new StringBuffer()).append("AHKINull: I=").append(idx2).append(" A=").append(array5.toString()).toString());
                throw new Exception(msg3);
            }
            setInt(op[1], data1[0] == null ? 0 : 1);
            break;

        // Layout: op[2] is this string, op[3] the other string, op[4] the ignore-case flag (which
        // must equal 1), op[5] this offset, op[6] the other offset and op[7] the length. The
        // result is stored as 1 or 0.
        case 78: // 'N'
            setInt(op[1], getString(op[2]).regionMatches(getInt(op[4]) == 1, getInt(op[5]), getString(op[3]), getInt(op[6]), getInt(op[7])) ? 1 : 0);
            break;

        // A flag of exactly 1 selects the case-insensitive search. Both forms store -1 when the
        // text is absent and start at the index in op[4]'s slot.
        case 79: // 'O'
            if(getInt(op[5]) == 1)
                setInt(op[1], StringUtil.indexOfIgnoreCase(getString(op[2]), getString(op[3]), getInt(op[4])));
            else
                setInt(op[1], getString(op[2]).indexOf(getString(op[3]), getInt(op[4])));
            break;

        case 80: // 'P'
            if(getInt(op[3]) == 1)
                setString(op[1], getString(op[2]).toUpperCase());
            else
                setString(op[1], getString(op[2]).toLowerCase());
            break;

        case 81: // 'Q'
            dispatchApi(getString(op[1]), op[2], op[3], op[4]);
            break;

        // Like opcode 52, but the child starts with the string from op[2]'s slot in its string
        // slot 0 as a parameter.
        case 82: // 'R'
            int callbackId = op[1];
            String param = getString(op[2]);
            ScriptRunner threadRunner = new ScriptRunner(this);
            threadRunner.frame.count = callbackId;
            threadRunner.frame.stringSlots[0] = param;
            (new Thread(threadRunner)).start();
            break;

        default:
            break;
        }
        // Runs after every opcode, including jumps and calls, which is why every jump stores
        // target-1.
        frame.count++;
    }

    /**
     * Sends the value to the destination slot of its runtime type: String, Integer or MoArray.
     * Values of any other type, or null, are dropped. When fallbackString is false, a negative
     * destination for that type skips the write. When it is true, the type's destination index is
     * used as given.
     */
    private void assignValue(int strDst, int intDst, int arrDst, Object value, boolean fallbackString)
    {
        if(value instanceof String)
        {
            if(strDst >= 0 || fallbackString)
                setString(strDst, (String)value);
        } else
        if(value instanceof Integer)
        {
            if(intDst >= 0 || fallbackString)
                setInt(intDst, ((Integer)value).intValue());
        } else
        if((value instanceof MoArray) && (arrDst >= 0 || fallbackString))
            setArray(arrDst, (MoArray)value);
    }

    /**
     * Maps key codes 1, 6, 5, 2 and 8 to -1, -2, -4, -3 and -5. Every other code maps to 0, which
     * fireKeyEvent reads as "no mapped code".
     */
    private static int mapKeyCode(int keyCode)
    {
        switch(keyCode)
        {
        case 1: // '\001'
            return -1;

        case 6: // '\006'
            return -2;

        case 5: // '\005'
            return -4;

        case 2: // '\002'
            return -3;

        case 8: // '\b'
            return -5;
        }
        return 0;
    }

    /**
     * Runs the key callback synchronously on keyRunner. Int slot 0 gets the mapped code, or
     * keyChar when keyChar is positive and the code is unmapped. For example, keyChar 97 with code
     * 0 gives 97, and code 1 gives -1 whatever keyChar is. It returns true (consumed) when the run
     * fails or is stopped, or when the callback leaves int slot 0 non-zero.
     */
    public final boolean fireKeyEvent(int keyChar, int keyCode, String keyName)
    {
        int callbackId;
        if((callbackId = msgBoxKeyId) >= 0)
        {
            keyRunner.endScript();
            keyRunner.frame.count = callbackId;
            int mapped = mapKeyCode(keyCode);
            keyRunner.frame.intSlots[0] = keyChar > 0 && mapped == 0 ? keyChar : mapped;
            keyRunner.frame.intSlots[1] = keyCode;
            keyRunner.frame.stringSlots[0] = keyName;
            keyRunner.run();
            synchronized(lock)
            {
                lock.notifyAll();
            }
            if(!keyRunner.completed || keyRunner.frame.intSlots[0] != 0)
                return true;
        }
        return false;
    }

    /**
     * Passes phase, x, y, flags and msg1 in int slots 0 to 4, runs the touch callback
     * synchronously, and reports consumption by the same rule as fireKeyEvent.
     */
    public final boolean fireTouchEvent(int phase, int x, int y, int flags, int msg1)
    {
        int callbackId;
        if((callbackId = touchId) >= 0)
        {
            touchRunner.endScript();
            touchRunner.frame.count = callbackId;
            touchRunner.frame.intSlots[0] = phase;
            touchRunner.frame.intSlots[1] = x;
            touchRunner.frame.intSlots[2] = y;
            touchRunner.frame.intSlots[3] = flags;
            touchRunner.frame.intSlots[4] = msg1;
            touchRunner.run();
            synchronized(lock)
            {
                lock.notifyAll();
            }
            if(!touchRunner.completed || touchRunner.frame.intSlots[0] != 0)
                return true;
        }
        return false;
    }

    /**
     * Looks up the callback by item id and falls back to the "" entry when the id has no mapping
     * of its own. The callback gets the item id in string slot 0 and the item's index in
     * screen.items in int slot 0, where indexOf gives -1 if absent. It is static, so the lock to
     * notify is passed in.
     */
    private static boolean fireItemEvent(ListenerSlot slot, Object lock, BaseScreen screen, QueueEntry item)
    {
        if(slot == null || slot.runner == null || item == null)
            return false;
        Integer callbackId;
        if((callbackId = (Integer)slot.map.get(StringUtil.nonNull(item.id))) == null)
            callbackId = (Integer)slot.map.get("");
        if(callbackId == null)
            return false;
        int callback;
        if((callback = callbackId.intValue()) >= 0)
        {
            slot.runner.endScript();
            slot.runner.frame.count = callback;
            slot.runner.frame.stringSlots[0] = item.id;
            slot.runner.frame.intSlots[0] = screen.items.indexOf(item);
            slot.runner.run();
            synchronized(lock)
            {
                lock.notifyAll();
            }
            if(!slot.runner.completed || slot.runner.frame.intSlots[0] != 0)
                return true;
        }
        return false;
    }

    /**
     * The five item wrappers differ only in which listener slot they pass. A slot that was never
     * registered is null, and the event then returns false.
     */
    public final boolean fireOnItem(QueueEntry item)
    {
        return fireItemEvent(itemListener, lock, view, item);
    }

    public final boolean fireItemFocused(QueueEntry item)
    {
        return fireItemEvent(itemFocusListener, lock, view, item);
    }

    public final boolean fireItemUnfocused(QueueEntry item)
    {
        return fireItemEvent(itemUnfocusListener, lock, view, item);
    }

    public final boolean fireItemStateChanged(QueueEntry item)
    {
        return fireItemEvent(itemStateListener, lock, view, item);
    }

    public final boolean fireItemInputFinished(QueueEntry item)
    {
        return fireItemEvent(itemInputListener, lock, view, item);
    }

    /**
     * Runs a callback synchronously when its index is non-negative. Unlike the key and item
     * dispatchers it neither notifies the lock nor reports whether the event was consumed.
     */
    private static void runCallback(ScriptRunner runner, int callbackId)
    {
        if(callbackId >= 0)
        {
            runner.endScript();
            runner.frame.count = callbackId;
            runner.run();
        }
    }

    public final void fireShowMenu()
    {
        runCallback(showMenuRunner, showMenuId);
    }

    public void fireImagesLoaded()
    {
        runCallback(imagesLoadedRunner, imagesLoadedId);
    }

    /**
     * The index and runner are read into locals once, and both are checked before use. The pushed
     * URL arrives in string slot 0.
     */
    public final void firePush(String url)
    {
        int callbackId = pushId;
        ScriptRunner runner = pushRunner;
        if(callbackId >= 0 && runner != null)
        {
            runner.endScript();
            runner.frame.count = callbackId;
            runner.frame.stringSlots[0] = url;
            runner.run();
        }
    }

    /**
     * Stores the Graphics on both this runner and paintRunner, because graphics.* calls read pgc
     * from the runner that executes them. The paint callback runs synchronously inside the paint.
     */
    public final void paint(Graphics g)
    {
        pgc = g;
        int callbackId;
        if((callbackId = paintId) >= 0)
        {
            paintRunner.pgc = g;
            paintRunner.endScript();
            paintRunner.frame.count = callbackId;
            paintRunner.run();
        }
    }

    /**
     * A callback id of -1 marks the synchronous mode of view.sendRequest. In that mode the
     * response goes into this runner's current string slot 0, and notifyAll releases the thread
     * waiting on the request. Otherwise the request's own runner starts at the callback with the
     * data in string slot 0 and the request tag in slot 1.
     */
    public final void notifyRequest(HttpRequest request, String data)
    {
        if(request.callbackId == -1)
        {
            frame.stringSlots[0] = data;
            synchronized(request)
            {
                request.notifyAll();
            }
        } else
        {
            request.runner.endScript();
            request.runner.frame.count = request.callbackId;
            request.runner.frame.stringSlots[0] = data;
            request.runner.frame.stringSlots[1] = request.tag;
            request.runner.run();
        }
    }

    /**
     * One-shot: the leave callback runs under the 300000 ms budget, then the index and runner are
     * cleared and hook 8 is removed, so a later leave does nothing until the script registers
     * again.
     */
    public final void fireLeave()
    {
        int callbackId;
        if((callbackId = leaveId) >= 0)
        {
            leaveRunner.endScript();
            leaveRunner.frame.count = callbackId;
            leaveRunner.runWithTimeout();
            leaveId = -1;
            leaveRunner = null;
            view.setHook((byte)8, null);
        }
    }

    public void commandAction(Command c, Displayable d)
    {
        int callbackId;
        // Commands of kind 4 go to the progress callback instead of the message-box callback.
        if((c instanceof MenuCommand) && ((MenuCommand)c).kind == 4)
        {
            fireProgress();
            return;
        }
        // The message-box callback is one-shot: its runner and index are cleared after it runs. It
        // gets the command's priority in int slot 0 and, when the command's data is a String, that
        // string in string slot 0.
        if((callbackId = msgBoxId) >= 0)
        {
            msgBoxRunner.endScript();
            msgBoxRunner.frame.count = msgBoxId;
            msgBoxRunner.frame.intSlots[0] = c.getPriority();
            if((c instanceof MenuCommand) && (((MenuCommand)c).data instanceof String))
                msgBoxRunner.frame.stringSlots[0] = (String)((MenuCommand)c).data;
            msgBoxRunner.run();
            msgBoxRunner = null;
            msgBoxId = -1;
            synchronized(lock)
            {
                lock.notifyAll();
            }
        }
    }

    /**
     * One-shot like the message-box callback: after it runs, progressRunner and progressId are
     * cleared and the lock is notified.
     */
    public final void fireProgress()
    {
        int callbackId;
        if((callbackId = progressId) >= 0)
        {
            progressRunner.endScript();
            progressRunner.frame.count = progressId;
            progressRunner.run();
            progressRunner = null;
            progressId = -1;
            synchronized(lock)
            {
                lock.notifyAll();
            }
        }
    }

    // n, s and a are the first int, string and array slot holding the call's arguments
    private void dispatchApi(String cmd, int n, int s, int a)
        throws Exception
    {
        // Routes by prefix to the handler for that group, and each handler then matches full names
        // with sameName. A name with none of these prefixes, or an unmatched name inside a group,
        // does nothing.
        if(StringUtil.startsWith(cmd, "view."))
            handleView(cmd, n, s, a);
        else
        if(StringUtil.startsWith(cmd, "graphics."))
            handleGraphics(cmd, n, s);
        else
        if(StringUtil.startsWith(cmd, "phone."))
            handlePhone(cmd, n, s);
        else
        if(StringUtil.startsWith(cmd, "db."))
            handleDb(cmd, s);
        else
        if(StringUtil.startsWith(cmd, "contact."))
            handleContact(cmd, n, s, a);
        else
        if(StringUtil.startsWith(cmd, "file."))
            handleFile(cmd, n, s);
        else
        if(StringUtil.startsWith(cmd, "time."))
            handleTime(cmd);
        else
        if(StringUtil.startsWith(cmd, "friend."))
            handleFriend(cmd, n, s, a);
        else
        if(StringUtil.startsWith(cmd, "browser."))
            handleBrowser(cmd, n, s);
        else
        if(StringUtil.startsWith(cmd, "util."))
            handleUtil(cmd, n, s, a);
        else
        if(StringUtil.startsWith(cmd, "history."))
            handleHistory(cmd, n);
        else
        if(StringUtil.startsWith(cmd, "photo."))
            handlePhoto(cmd, n, s);
        else
        if(StringUtil.startsWith(cmd, "user."))
            handleUser(cmd, n, s);
    }

    /**
     * Every file operation except file.run casts view to BrowserPage to reach its controller. On
     * any other screen the cast throws and the script stops with an error.
     */
    private void handleFile(String cmd, int n, int s)
    {
        if(StringUtil.sameName("file.selectOne", cmd))
        {
            String extData = StringUtil.nonNull(frame.stringSlots[s]);
            // The extension filter comes from one comma-separated string; the callback index and
            // the upload-only value come from int slots n and n+1.
            String extensions[] = StringUtil.split(extData, ",");
            int callback = frame.intSlots[n];
            int uploadOnly = frame.intSlots[n + 1];
            FileDialog.select(((BrowserPage) view).controller, new ScriptRunner(this), callback, extensions, uploadOnly);
        } else
        if(StringUtil.sameName("file.uploadOne", cmd))
        {
            String url = frame.stringSlots[s];
            String fileName = frame.stringSlots[s + 1];
            int callback = frame.intSlots[n];
            FileDialog.upload(((BrowserPage) view).controller, url, fileName, new ScriptRunner(this), callback);
        } else
        if(StringUtil.sameName("file.downloadOne", cmd))
        {
            String url = frame.stringSlots[s];
            String fileName = frame.stringSlots[s + 1];
            int callback = frame.intSlots[n];
            // downloadOne and downloadOneEx differ only in the last flag passed to
            // FileDialog.download.
            FileDialog.download(((BrowserPage) view).controller, url, fileName, new ScriptRunner(this), callback, false);
        } else
        if(StringUtil.sameName("file.downloadOneEx", cmd))
        {
            String url = frame.stringSlots[s];
            String fileName = frame.stringSlots[s + 1];
            int callback = frame.intSlots[n];
            FileDialog.download(((BrowserPage) view).controller, url, fileName, new ScriptRunner(this), callback, true);
        } else
        if(StringUtil.sameName("file.run", cmd))
        {
            String path = frame.stringSlots[s];
            int callback = frame.intSlots[n];
            int status = 0;
            try
            {
                FileRunner.run(path);
            }
            catch(Exception e)
            {
                MORANGE.log((new StringBuffer()).append("V.F.R: ").append(path).append(" ").append(e).toString());
                status = 1;
            }
            MoArray res = new MoArray();
            res.put("path", path);
            res.put("status", new Integer(status));
            ScriptRunner takRun = new ScriptRunner(this);
            takRun.endScript();
            takRun.frame.count = callback;
            takRun.frame.stringSlots[0] = res.toString();
            takRun.run();
        }
    }

    /**
     * Each key is combined with this page's base URL through StringUtil.scoped before it reaches
     * DbStore. The load variants write their result straight into string slot 0, bypassing the
     * nonNull setter.
     */
    private void handleDb(String cmd, int s)
    {
        if(StringUtil.sameName("db.save", cmd))
        {
            String key = frame.stringSlots[s];
            String value = frame.stringSlots[s + 1];
            DbStore.save(StringUtil.scoped(key, baseUrl), value);
        } else
        if(StringUtil.sameName("db.load", cmd))
        {
            String key = frame.stringSlots[s];
            String stored = DbStore.load(StringUtil.scoped(key, baseUrl));
            frame.stringSlots[0] = stored;
        } else
        if(StringUtil.sameName("db.clear", cmd))
        {
            String key = frame.stringSlots[s];
            DbStore.clear(StringUtil.scoped(key, baseUrl));
        } else
        if(StringUtil.sameName("db.memSave", cmd))
        {
            String key = frame.stringSlots[s];
            String value = frame.stringSlots[s + 1];
            DbStore.memSave(StringUtil.scoped(key, baseUrl), value);
        } else
        if(StringUtil.sameName("db.memLoad", cmd))
        {
            String key = frame.stringSlots[s];
            String stored = DbStore.memLoad(StringUtil.scoped(key, baseUrl));
            frame.stringSlots[0] = stored;
        } else
        if(StringUtil.sameName("db.memClear", cmd))
        {
            String key = frame.stringSlots[s];
            DbStore.memClear(StringUtil.scoped(key, baseUrl));
        }
    }

    /**
     * Phone features are read from int slots starting at n and string slots starting at s, as laid
     * out by the calling instruction.
     */
    private void handlePhone(String cmd, int n, int s)
    {
        if(StringUtil.sameName("phone.vibrate", cmd))
        {
            int duration = frame.intSlots[n];
            MORANGE.midlet.vibrate(duration, false, MORANGE.cfgEnableVibration, false, null);
        } else
        if(StringUtil.sameName("phone.beep", cmd))
            MORANGE.midlet.vibrate(0, false, false, false, "/misc/beep.amr");
        else
        if(StringUtil.sameName("phone.sendSMS", cmd) || StringUtil.sameName("phone.sendSMSByArray", cmd))
        {
            // sendSMS layout: string slots s, s+1 and s+2 are recipient, body and sender, and int
            // slots n, n+1 and n+2 are the prefix flag, the callback index and the confirm flag.
            // The ByArray name only changes the flag passed to SmsSender.
            String toAddress = frame.stringSlots[s];
            String body = frame.stringSlots[s + 1];
            boolean removePrefix = frame.intSlots[n] != 0;
            String sender = frame.stringSlots[s + 2];
            int callback = frame.intSlots[n + 1];
            boolean confirm = frame.intSlots[n + 2] != 0;
            SmsSender sender2 = new SmsSender();
            sender2.send(new ScriptRunner(this), toAddress, body, removePrefix, sender, callback, StringUtil.sameName("phone.sendSMSByArray", cmd), confirm);
        } else
        if(StringUtil.sameName("phone.uploadImage", cmd))
        {
            String width = frame.stringSlots[s];
            int callback = frame.intSlots[n];
            ImagePicker.pick(((BrowserPage) view).controller, new ScriptRunner(this), callback, width);
        } else
        if(StringUtil.sameName("phone.getInfo", cmd) || StringUtil.sameName("phone.getInfoByArray", cmd))
        {
            int callback = frame.intSlots[n];
            String dataType = frame.stringSlots[s];
            MoArray phone = new MoArray();
            if(StringUtil.sameName(dataType, "cell"))
            {
                phone.put("type", "cell");
                try
                {
                    if(MORANGE.bbMgr == null)
                    {
                        // The cell id is the first non-empty value among several system
                        // properties, chosen by StringUtil.firstNonEmpty.
                        phone.put("cellid", StringUtil.firstNonEmpty(new String[] {
                            MORANGE.getSysProperty("CellID"), MORANGE.getSysProperty("Cell-ID"), MORANGE.getSysProperty("com.sonyericsson.net.cellid"), MORANGE.getSysProperty("com.nokia.mid.cellid")
                        }));
                        phone.put("lac", MORANGE.getSysProperty("com.sonyericsson.net.lac"));
                        phone.put("cmnc", MORANGE.getSysProperty("com.sonyericsson.net.cmnc"));
                        phone.put("cmcc", MORANGE.getSysProperty("com.sonyericsson.net.cmcc"));
                        phone.put("imsi", MORANGE.imsi);
                        phone.put("signal", "");
                    }
                }
                catch(Exception exception) { }
            } else
            if(StringUtil.sameName(dataType, "gps"))
            {
                phone.put("type", "gps");
                phone.put("latitude", "");
                phone.put("longitude", "");
                phone.put("altitude", "");
                phone.put("direction", "");
                phone.put("speed", "");
                if(MORANGE.bbMgr != null);
            } else
            if(StringUtil.sameName(dataType, "phone"))
            {
                phone.put("type", "phone");
                try
                {
                    phone.put("screenWidth", String.valueOf(DeviceScreen.width));
                    phone.put("screenHeight", String.valueOf(DeviceScreen.height));
                    phone.put("alphaLevels", String.valueOf(MORANGE.midlet.display.numAlphaLevels()));
                    phone.put("totalHeap", String.valueOf(IoUtil.runtime.totalMemory()));
                    phone.put("freeHeap", String.valueOf(MORANGE.midlet.freeMemory));
                    phone.put("batteryLevel", MORANGE.bbMgr != null ? String.valueOf(MORANGE.bbMgr.batteryLevel()) : StringUtil.firstNonEmpty(new String[] {
                        MORANGE.getSysProperty("batterylevel"), MORANGE.getSysProperty("com.nokia.mid.batterylevel")
                    }));
                    phone.put("imei", MORANGE.imei);
                }
                catch(Exception exception1) { }
            }
            ScriptRunner taskRunner = new ScriptRunner(this);
            taskRunner.endScript();
            taskRunner.frame.count = callback;
            // The ByArray variant passes the array itself in array slot 0, and the other passes
            // its serialized text in string slot 0.
            if(StringUtil.sameName("phone.getInfoByArray", cmd))
                taskRunner.frame.arraySlots[0] = phone;
            else
                taskRunner.frame.stringSlots[0] = phone.toString();
            taskRunner.run();
        } else
        if(StringUtil.sameName("phone.getClientCaps", cmd))
        {
            int n1;
            if((n1 = frame.intSlots[n]) == 0)
                frame.intSlots[0] = n1 != 0 ? 0 : MORANGE.caps;
        } else
        if(StringUtil.sameName("phone.getClientVersion", cmd))
            frame.stringSlots[0] = Strings.clientVersion;
        else
        if(StringUtil.sameName("phone.getClientLang", cmd))
            frame.stringSlots[0] = StringUtil.language;
        else
        if(StringUtil.sameName("phone.getClientType", cmd))
            frame.stringSlots[0] = MoArray.textOf(MORANGE.midlet.USER_AGENT_MOARRAY.getByKey("ClientType"));
        else
        if(StringUtil.sameName("phone.getUAByArray", cmd))
            frame.arraySlots[0] = MORANGE.midlet.USER_AGENT_MOARRAY;
    }

    /**
     * Drawing works only during a paint callback, since pgc is null otherwise. The int arguments
     * start at slot n and follow the order of the matching Graphics method.
     */
    private void handleGraphics(String cmd, int n, int s)
    {
        Graphics g;
        if((g = pgc) == null)
            return;
        // script coordinates start below the header line
        int headerHeight = BaseScreen.lineHeight() + 1;
        // The translate at the start is reversed after the drawing call. For example, with a line
        // height of 20 the offset is 21, so script y = 0 draws at screen y = 21.
        g.translate(0, headerHeight);
        if(StringUtil.sameName("graphics.setColor", cmd))
        {
            g.setColor(frame.intSlots[n]);
        } else
        if(StringUtil.sameName("graphics.drawRect", cmd))
        {
            g.drawRect(frame.intSlots[n], frame.intSlots[n + 1], frame.intSlots[n + 2], frame.intSlots[n + 3]);
        } else
        if(StringUtil.sameName("graphics.fillRect", cmd))
        {
            g.fillRect(frame.intSlots[n], frame.intSlots[n + 1], frame.intSlots[n + 2], frame.intSlots[n + 3]);
        } else
        if(StringUtil.sameName("graphics.drawLine", cmd))
        {
            g.drawLine(frame.intSlots[n], frame.intSlots[n + 1], frame.intSlots[n + 2], frame.intSlots[n + 3]);
        } else
        if(StringUtil.sameName("graphics.drawImage", cmd))
        {
            QueueEntry qe;
            // Draws only when the named item is an ImageSprite with a loaded image. Anchor 0
            // places the image's top-left corner at the given point.
            if(((qe = view.findItem(frame.stringSlots[s])) instanceof ImageSprite) && ((ImageSprite)qe).image != null)
                g.drawImage(((ImageSprite)qe).image, frame.intSlots[n], frame.intSlots[n + 1], 0);
        }
        g.translate(0, -headerHeight);
    }

    /**
     * A non-negative callback registers the item id (empty means any item), creates the slot's
     * shared runner if needed and hooks the view. A negative callback removes that id, and only
     * when no ids remain are the runner and the view hook dropped.
     */
    private void assignItemCallback(int nargs, int s, ListenerSlot ls, byte type)
    {
        int callbackId = frame.intSlots[nargs];
        String itemId = StringUtil.nonNull(frame.stringSlots[s]);
        if(callbackId >= 0)
        {
            ls.map.put(itemId, new Integer(callbackId));
            if(ls.runner == null)
                ls.runner = new ScriptRunner(this);
            view.setHook(type, this, itemId);
        } else
        {
            ls.map.remove(itemId);
            if(ls.map.isEmpty())
            {
                ls.runner = null;
                view.setHook(type, null, itemId);
            }
        }
    }

    /**
     * Every view call reads its arguments from int slots starting at n, string slots starting at s
     * and array slots starting at a. Calls that return something write slot 0 of the matching
     * kind.
     */
    private void handleView(String cmd, int n, int s, int a)
        throws Exception
    {
        if(StringUtil.sameName("view.prepare", cmd))
        {
            view.prepare();
        } else
        if(StringUtil.sameName("view.enablePrepare", cmd))
        {
            view.setAutoRepaint(frame.intSlots[n] != 0);
        } else
        if(StringUtil.sameName("view.enableAutoRepaint", cmd))
        {
            view.setAutoRepaint(true);
        } else
        if(StringUtil.sameName("view.disableAutoRepaint", cmd))
        {
            view.setAutoRepaint(false);
        } else
        if(StringUtil.sameName("view.showMsgBox", cmd))
        {
            // Layout: int n is the callback, int n+1 the button count, string s the title, and
            // strings s+1 to s+count the labels. Each button becomes a MenuCommand, and
            // commandAction later runs the callback once.
            msgBoxId = frame.intSlots[n];
            msgBoxRunner = new ScriptRunner(this);
            String title = StringUtil.nonNull(frame.stringSlots[s]);
            int count = frame.intSlots[n + 1];
            Vector cmds = new Vector();
            for(int i = 0; i < count; i++)
            {
                String label = StringUtil.nonNull(frame.stringSlots[s + 1 + i]);
                MenuCommand cmd2 = new MenuCommand(0, label, 1, i, this);
                cmds.addElement(cmd2.withText(label));
            }

            view.clearPopups();
            view.showMessageBox(title, this, cmds, 0);
            frame.stringSlots[0] = "";
        } else
        if(StringUtil.sameName("view.showMsgBoxEx", cmd))
        {
            // Buttons come from the serialized array in string s+1: each entry's text is the label
            // and its key becomes the command data. commandAction returns that key in string slot
            // 0.
            msgBoxId = frame.intSlots[n];
            msgBoxRunner = new ScriptRunner(this);
            String title = StringUtil.nonNull(frame.stringSlots[s]);
            MoArray selection = new MoArray(frame.stringSlots[s + 1]);
            Vector cmds = new Vector();
            for(int i = 0; i < selection.size(); i++)
            {
                Object txts[] = selection.get(i);
                String txt = StringUtil.nonNull(MoArray.keyOf(txts));
                String label = StringUtil.nonNull(MoArray.textOf(txts));
                MenuCommand cmd2 = new MenuCommand(0, label, 1, i, txt);
                cmds.addElement(cmd2.withText(label));
            }

            view.clearPopups();
            view.showMessageBox(title, this, cmds, 0);
            frame.stringSlots[0] = "";
        } else
        if(StringUtil.sameName("view.showProgressMsgBox", cmd))
        {
            // A non-zero int n+1 opens a text panel instead of the plain progress box. The
            // soft-key menu's listener is pointed at this runner so its commands reach
            // commandAction.
            progressId = frame.intSlots[n];
            progressRunner = new ScriptRunner(this);
            String title = StringUtil.nonNull(frame.stringSlots[s]);
            boolean advancedMode = frame.intSlots[n + 1] != 0;
            if(advancedMode)
                ((SmartCanvas)view).openTextPanel(title);
            else
                view.showProgress(title);
            DialogMenu mdlt;
            if((mdlt = ((SmartCanvas)view).softKeys) != null)
                mdlt.listener = this;
            frame.stringSlots[0] = "";
        } else
        if(StringUtil.sameName("view.updateProgressMsgBox", cmd))
        {
        } else
        if(StringUtil.sameName("view.hideMsgBox", cmd))
            view.hideMessageBox();
        else
        if(StringUtil.sameName("view.onKey", cmd))
        {
            // The onKey, onTouch, onPaint, onShowMenu, onLeave, onImagesLoaded and onPush calls
            // share one pattern: a non-negative index creates a fresh child runner and installs
            // this runner as the hook. A negative index clears both.
            msgBoxKeyId = frame.intSlots[n];
            if(msgBoxKeyId >= 0)
            {
                keyRunner = new ScriptRunner(this);
                view.setHook((byte)1, this);
            } else
            {
                keyRunner = null;
                view.setHook((byte)1, null);
            }
        } else
        if(StringUtil.sameName("view.onTouch", cmd))
        {
            touchId = frame.intSlots[n];
            if(touchId >= 0)
            {
                touchRunner = new ScriptRunner(this);
                view.setHook((byte)13, this);
            } else
            {
                touchRunner = null;
                view.setHook((byte)13, null);
            }
        } else
        if(StringUtil.sameName("view.onItem", cmd))
        {
            if(itemListener == null)
                itemListener = new ListenerSlot();
            assignItemCallback(n, s, itemListener, (byte)2);
        } else
        if(StringUtil.sameName("view.onItemStateChanged", cmd))
        {
            if(itemStateListener == null)
                itemStateListener = new ListenerSlot();
            assignItemCallback(n, s, itemStateListener, (byte)5);
        } else
        if(StringUtil.sameName("view.onItemInputFinished", cmd))
        {
            if(itemInputListener == null)
                itemInputListener = new ListenerSlot();
            assignItemCallback(n, s, itemInputListener, (byte)10);
        } else
        if(StringUtil.sameName("view.onItemFocused", cmd))
        {
            if(itemFocusListener == null)
                itemFocusListener = new ListenerSlot();
            assignItemCallback(n, s, itemFocusListener, (byte)3);
        } else
        if(StringUtil.sameName("view.onItemUnfocused", cmd))
        {
            if(itemUnfocusListener == null)
                itemUnfocusListener = new ListenerSlot();
            assignItemCallback(n, s, itemUnfocusListener, (byte)4);
        } else
        if(StringUtil.sameName("view.onPaint", cmd))
        {
            paintId = frame.intSlots[n];
            if(paintId >= 0)
            {
                paintRunner = new ScriptRunner(this);
                view.setHook((byte)6, this);
            } else
            {
                paintRunner = null;
                view.setHook((byte)6, null);
            }
        } else
        if(StringUtil.sameName("view.repaint", cmd))
        {
            // int slot n is read only when n is non-negative, and a non-zero value also asks the
            // screen to repaint.
            BaseScreen.refreshScreen();
            if(n >= 0 && frame.intSlots[n] != 0)
                BaseScreen.screen.repaint();
        } else
        if(StringUtil.sameName("view.reload", cmd))
        {
            if(view instanceof BrowserPage)
            {
                boolean tamImage = n >= 0 && frame.intSlots[n] != 0;
                ((BrowserPage)view).requestPage(tamImage, false);
            }
        } else
        if(StringUtil.sameName("view.openUrl", cmd))
        {
            if(view instanceof BrowserPage)
            {
                String url = frame.stringSlots[s];
                // The mode is cut to a byte, so only its low eight bits reach OpenUrlRequest.
                byte mode = (byte)frame.intSlots[n];
                OpenUrlRequest openUrlRequest = new OpenUrlRequest();
                openUrlRequest.url = url;
                openUrlRequest.mode = mode;
                ((BrowserPage)view).controller.open((BrowserPage)view, openUrlRequest, true);
            }
        } else
        {
            if(StringUtil.sameName("view.setVisible", cmd))
            {
                // Returns right after setting visibility. The branches after this point are only
                // reached when the name is not view.setVisible.
                QueueEntry itmTimer;
                if((itmTimer = view.findItem(frame.stringSlots[s])) != null)
                    itmTimer.setVisible(frame.intSlots[n] != 0);
                return;
            }
            if(StringUtil.sameName("view.reloadFrame", cmd))
            {
                QueueEntry itm;
                if((itm = view.findItem(frame.stringSlots[s])) != null && (itm instanceof FrameItem))
                {
                    boolean tamImage = n >= 0 && frame.intSlots[n] != 0;
                    ((FrameItem)itm).reload(tamImage);
                }
            } else
            if(StringUtil.sameName("view.onFrameLoaded", cmd))
            {
                QueueEntry itm1;
                if((itm1 = view.findItem(frame.stringSlots[s])) != null && (itm1 instanceof FrameItem))
                {
                    int onBadgeCallback = frame.intSlots[n];
                    // A negative callback index passes a null runner, which is how a frame's load
                    // callback is removed.
                    ScriptRunner onChangeCallback = onBadgeCallback < 0 ? null : new ScriptRunner(this);
                    ((FrameItem)itm1).setLoadCallback(onChangeCallback, onBadgeCallback);
                }
            } else
            if(StringUtil.sameName("view.setFocus", cmd))
            {
                QueueEntry focusItm = view.findItem(frame.stringSlots[s]);
                // A missing item passes -1 as the focus index.
                view.setFocus(focusItm == null ? -1 : view.items.indexOf(focusItm));
                BaseScreen.refreshScreen();
            } else
            if(StringUtil.sameName("view.getFocusedItemId", cmd))
            {
                QueueEntry itmFocus = view.getFocusedItem();
                setString(0, itmFocus != null ? itmFocus.id : null);
            } else
            if(StringUtil.sameName("view.swapItems", cmd))
            {
                // Both items must exist. The swap runs while holding the items vector's lock. For
                // example, [A,B,C] swapping A and C first writes A at index 2 and then C at index
                // 0, giving [C,B,A]. Swapping an item with itself changes nothing.
                QueueEntry itm1 = view.findItem(frame.stringSlots[s]);
                QueueEntry itm2 = view.findItem(frame.stringSlots[s + 1]);
                if(itm1 == null || itm2 == null)
                    return;
                Vector vItems = view.items;
                synchronized(vItems)
                {
                    int i1 = vItems.indexOf(itm1);
                    vItems.setElementAt(itm1, vItems.indexOf(itm2));
                    vItems.setElementAt(itm2, i1);
                }
            } else
            if(StringUtil.sameName("view.addMenuItem", cmd))
            {
                QueueEntry itmMenu;
                if(!((itmMenu = view.findItem(frame.stringSlots[s])) instanceof MenuItem2))
                    return;
                view.addMenuItem((MenuItem2)itmMenu, frame.intSlots[n]);
            } else
            if(StringUtil.sameName("view.delMenuItem", cmd))
                view.removeMenuItem(frame.stringSlots[s]);
            else
            if(StringUtil.sameName("view.onShowMenu", cmd))
            {
                showMenuId = frame.intSlots[n];
                if(showMenuId >= 0)
                {
                    showMenuRunner = new ScriptRunner(this);
                    view.setHook((byte)7, this);
                } else
                {
                    showMenuRunner = null;
                    view.setHook((byte)7, null);
                }
            } else
            if(StringUtil.sameName("view.sendRequest", cmd))
            {
                // a callback of -1 makes the request synchronous on this runner
                int returnId = n >= 0 ? frame.intSlots[n] : -1;
                // A non-negative callback gets a new child runner. -1 uses this runner for the
                // synchronous wait. Any other negative value leaves the runner null.
                ScriptRunner taskRunner = null;
                if(returnId >= 0)
                    taskRunner = new ScriptRunner(this);
                else
                if(returnId == -1)
                    taskRunner = this;
                String targetUrl = view.resolveUrl(frame.stringSlots[s + 1]);
                String uniqueUrl = (targetUrl.indexOf('?') <= 0 ? (new StringBuffer()).append(targetUrl).append("?unique_id=").toString() : (new StringBuffer()).append(targetUrl).append("&unique_id=").toString()) + MORANGE.uniqueId + "a" + Strings.tag;
                // String slot s, the tagged URL and string slot s+2 are passed to HttpRequest
                // together with the runner and callback index chosen above.
                HttpRequest request = new HttpRequest(frame.stringSlots[s], uniqueUrl, frame.stringSlots[s + 2], taskRunner, returnId);
                if(returnId == -1)
                {
                    // The request is enqueued while holding its monitor. notifyRequest must take
                    // the same monitor to notify, so it cannot run before this thread is inside
                    // wait(), and the response cannot be missed. The reply arrives in string slot
                    // 0.
                    synchronized(request)
                    {
                        ((BrowserPage)view).controller.enqueue(request);
                        try
                        {
                            request.wait();
                        }
                        catch(Exception exception) { }
                    }
                } else
                {
                    ((BrowserPage)view).controller.enqueue(request);
                }
            } else
            if(StringUtil.sameName("view.onLeave", cmd))
            {
                leaveId = frame.intSlots[n];
                if(leaveId >= 0)
                {
                    leaveRunner = new ScriptRunner(this);
                    view.setHook((byte)8, this);
                } else
                {
                    leaveRunner = null;
                    view.setHook((byte)8, null);
                }
            } else
            if(StringUtil.sameName("view.copyItem", cmd))
            {
                // An empty new id does nothing. A new id that already names an item is logged and
                // thrown, ending the run. A copy returning null adds nothing.
                String newId;
                if(!StringUtil.isEmpty(newId = frame.stringSlots[s + 1]))
                {
                    String srcId = frame.stringSlots[s];
                    if(view.findItem(newId) != null)
                    {
                        String msgId;
                        MORANGE.log(msgId = (new StringBuffer()).append("copyItem.NewIdExists: srcId=").append(srcId).append(" newId=").append(newId).toString());
                        throw new Exception(msgId);
                    }
                    QueueEntry itm1;
                    if((itm1 = view.findItem(srcId)) != null)
                    {
                        QueueEntry itm2;
                        if((itm2 = itm1.copy(newId)) != null)
                            view.addItem(itm2);
                    }
                }
            } else
            if(StringUtil.sameName("view.moveItem", cmd))
            {
                // The moved item is removed before the target's index is read, so the index refers
                // to the shortened list. For example, [A,B,C] moving A after C gives [B,C], then
                // 1+1=2, then [B,C,A].
                QueueEntry itm1 = view.findItem(frame.stringSlots[s]);
                QueueEntry itm2 = view.findItem(frame.stringSlots[s + 1]);
                boolean before = frame.intSlots[n] == 0;
                if(itm1 == null || itm2 == null)
                    return;
                view.removeItem(itm1);
                int i1 = view.items.indexOf(itm2) + (before ? 0 : 1);
                view.insertAt(itm1, i1);
            } else
            if(StringUtil.sameName("view.delItem", cmd))
            {
                QueueEntry itm1;
                if((itm1 = view.findItem(frame.stringSlots[s])) != null)
                    view.removeItem(itm1);
            } else
            if(StringUtil.sameName("view.touchItemState", cmd))
            {
                QueueEntry itm1;
                if((itm1 = view.findItem(frame.stringSlots[s])) != null)
                    view.touchItem(itm1);
            } else
            if(StringUtil.sameName("view.loadImages", cmd))
            {
                BaseScreen tb;
                HttpClient controller;
                if((tb = view) instanceof BrowserPage)
                    if((controller = ((BrowserPage)tb).controller) != null)
                        controller.loadImages((BrowserPage)tb);
            } else
            if(StringUtil.sameName("view.onImagesLoaded", cmd))
            {
                imagesLoadedId = frame.intSlots[n];
                if(imagesLoadedId >= 0)
                {
                    imagesLoadedRunner = new ScriptRunner(this);
                    view.setHook((byte)9, this);
                } else
                {
                    imagesLoadedRunner = null;
                    view.setHook((byte)9, null);
                }
            } else
            if(StringUtil.sameName("view.onPush", cmd))
            {
                pushId = frame.intSlots[n];
                if(pushId >= 0)
                {
                    pushRunner = new ScriptRunner(this);
                    view.setHook((byte)11, this);
                } else
                {
                    pushRunner = null;
                    view.setHook((byte)11, null);
                }
            } else
            if(StringUtil.sameName("view.startAnimation", cmd))
            {
                // Layout: int slots n to n+4 are callback, from, to, duration and type. No
                // animation starts when the callback is negative.
                int callback = frame.intSlots[n];
                int from = frame.intSlots[n + 1];
                int to = frame.intSlots[n + 2];
                int duration = frame.intSlots[n + 3];
                byte type = (byte)frame.intSlots[n + 4];
                if(callback >= 0)
                {
                    ScriptRunner taskRunner = new ScriptRunner(this);
                    new AnimationRunner(new ScriptCallback(taskRunner, callback), type, duration).start(from, to);
                }
            } else
            if(StringUtil.sameName("view.openItem", cmd))
            {
                QueueEntry itm1;
                if((itm1 = view.findItem(frame.stringSlots[s])) != null)
                    itm1.open();
            } else
            if(StringUtil.sameName("view.itemExists", cmd))
            {
                QueueEntry itm1 = view.findItem(frame.stringSlots[s]);
                // Stores 1 when an item with that id exists and 0 when it does not.
                frame.intSlots[0] = itm1 != null ? 1 : 0;
            } else
            if(StringUtil.sameName("view.setPageStr", cmd))
            {
                String strKey = frame.stringSlots[s];
                String strValue = frame.stringSlots[s + 1];
                view.setPageString(strKey, strValue);
            } else
            if(StringUtil.sameName("view.getPageStr", cmd))
            {
                String strKey = frame.stringSlots[s];
                frame.stringSlots[0] = view.getPageString(strKey);
            } else
            if(StringUtil.sameName("view.setPageInt", cmd))
            {
                String strKey = frame.stringSlots[s];
                int intValue = frame.intSlots[n];
                view.setPageInt(strKey, intValue);
            } else
            if(StringUtil.sameName("view.getPageInt", cmd))
            {
                String strKey = frame.stringSlots[s];
                frame.intSlots[0] = view.getPageInt(strKey);
            } else
            if(StringUtil.sameName("view.fetchPage", cmd) || StringUtil.sameName("view.fetchPageWithImages", cmd))
            {
                // Fetches a page in the background on a fresh HttpClient. fetchPage sets pageOnly
                // and the other variant clears it. The anonymous listener keeps the child runner,
                // the callback index and the string from slot s, and hands that string back in
                // string slot 0, so the callback can tell fetches apart.
                String result = frame.stringSlots[s];
                String fetchUrl = view.resolveUrl(frame.stringSlots[s + 1]);
                int callback = frame.intSlots[n];
                ScriptRunner taskRunner = new ScriptRunner(this);
                ResponseListener listener = new ResponseListener() {

                    private final ScriptRunner script = taskRunner;
                    private final int index = callback;
                    private final String key = result;

                    public final void onStart() { }

                    public final void onResponse(Object u, BrowserPage page, byte data[])
                    {
                        // The page's pending object is cleared before the callback runs.
                        if(page != null) page.pendingObject = null;
                        onDone();
                    }

                    public final void onDone()
                    {
                        script.endScript();
                        script.frame.count = index;
                        script.frame.stringSlots[0] = key;
                        script.run();
                    }

                };
                HttpClient httpClient;
                (httpClient = new HttpClient()).pageOnly = StringUtil.sameName("view.fetchPage", cmd);
                httpClient.setResponseListener(listener);
                BrowserPage tmpPage = httpClient.page;
                httpClient.attach(tmpPage);
                tmpPage.setPageInt("flags", 2);
                httpClient.request(fetchUrl, null, tmpPage, null, false, false);
            } else
            if(StringUtil.sameName("view.fetchImages", cmd) || StringUtil.sameName("view.fetchImagesEx", cmd))
            {
                // Loads a list of images through a temporary page. Each entry of the array in slot
                // a gives width, height and url for one ImageSprite. The page's images-loaded hook
                // is an anonymous runner subclass whose fireImagesLoaded runs the callback with
                // string s in string slot 0.
                String result = frame.stringSlots[s];
                MoArray imgList = frame.arraySlots[a];
                int callback = frame.intSlots[n];
                ScriptRunner taskRunner = new ScriptRunner(this);
                ScriptRunner sfah = new ScriptRunner(this) {

                    private final ScriptRunner script = taskRunner;
                    private final int index = callback;
                    private final String key = result;

                    public final void fireImagesLoaded()
                    {
                        script.endScript();
                        script.frame.count = index;
                        script.frame.stringSlots[0] = key;
                        script.run();
                    }

                };
                HttpClient httpClient;
                (httpClient = new HttpClient()).pageOnly = true;
                BrowserPage tmpPage = httpClient.page;
                httpClient.attach(tmpPage);
                tmpPage.setBaseUrl(view.getBaseUrl());
                // fetchImagesEx names the page from string s+1, and the plain form uses the view's
                // default image key.
                tmpPage.setName(StringUtil.sameName("view.fetchImagesEx", cmd) ? frame.stringSlots[s + 1] : view.defaultImageKey);
                tmpPage.setHook((byte)9, sfah);
                tmpPage.setPageInt("flags", 2);
                for(int i = 0; i < imgList.size(); i++)
                {
                    MoArray dbiArr = MoArray.arrayOf(imgList.get(i));
                    ImageSprite sprite = new ImageSprite(tmpPage, MoArray.intOf(dbiArr.getByKey("width")), MoArray.intOf(dbiArr.getByKey("height")));
                    sprite.setUrl(MoArray.textOf(dbiArr.getByKey("url")));
                    tmpPage.addItem(sprite);
                }

                httpClient.start(tmpPage);
            } else
            if(StringUtil.sameName("view.isPageCached", cmd))
            {
                // Resolves the URL against the page before asking RecordCache, and stores 1 or 0
                // in int slot 0.
                String resolvedUrl = view.resolveUrl(frame.stringSlots[s]);
                frame.intSlots[0] = RecordCache.contains(resolvedUrl) ? 1 : 0;
            } else
            if(StringUtil.sameName("view.isImageCached", cmd) || StringUtil.sameName("view.isImageCachedEx", cmd))
            {
                String imageUrl = frame.stringSlots[s];
                int imageWidth = frame.intSlots[n];
                int imageHeight = frame.intSlots[n + 1];
                boolean imageCacheKey;
                String cacheName = view.defaultImageKey;
                if(StringUtil.sameName("view.isImageCachedEx", cmd))
                    cacheName = frame.stringSlots[s + 1];
                String pageBase = view.getBaseUrl();
                // The size is appended to the URL before the cache key is built. For example,
                // width 40 and height 30 add "40x30". When MORANGE.useFcCache is set, the answer
                // comes from the CacheStatus flag instead, whatever the URL.
                imageUrl = StringUtil.concat(imageUrl, (new StringBuffer()).append(imageWidth).append("x").append(imageHeight).toString());
                imageUrl = BaseScreen.buildCacheKey(pageBase, imageUrl);
                if(!MORANGE.useFcCache)
                {
                    FileCache cache = FileCache.lookup(StringUtil.scoped(cacheName, view.getBaseUrl()));
                    imageCacheKey = cache != null && cache.exists(imageUrl);
                } else
                {
                    imageCacheKey = CacheStatus.getInstance().isFlagSet();
                }
                frame.intSlots[0] = imageCacheKey ? 1 : 0;
            }
        }
    }

    /**
     * The ByArray names select array results or array input where the plain names use serialized
     * strings.
     */
    private void handleContact(String cmd, int n, int s, int a)
    {
        if(StringUtil.sameName("contact.selectOne", cmd) || StringUtil.sameName("contact.selectOneByArray", cmd))
        {
            int attrId = frame.intSlots[n];
            int callback = frame.intSlots[n + 1];
            ContactPicker.selectOne(attrId, callback, new ScriptRunner(this), StringUtil.sameName("contact.selectOneByArray", cmd));
        } else
        if(StringUtil.sameName("contact.selectMany", cmd) || StringUtil.sameName("contact.selectManyByArray", cmd))
        {
            int callback = frame.intSlots[n];
            ContactPicker.selectMany(callback, new ScriptRunner(this), StringUtil.sameName("contact.selectManyByArray", cmd));
        } else
        if(StringUtil.sameName("contact.addOne", cmd) || StringUtil.sameName("contact.addOneByArray", cmd))
        {
            MoArray contact = StringUtil.sameName("contact.addOneByArray", cmd) ? frame.arraySlots[a] : new MoArray(StringUtil.nonNull(frame.stringSlots[s]));
            ContactStore.getInstance();
            String name = MoArray.textOf(contact.getByKey("name"));
            String email = MoArray.textOf(contact.getByKey("email"));
            String phone = MoArray.textOf(contact.getByKey("mobile"));
            String phoneHome = MoArray.textOf(contact.getByKey("home"));
            String phoneOffice = MoArray.textOf(contact.getByKey("office"));
            ContactStore.addContact(name, email, phone, phoneHome, phoneOffice);
        } else
        if(StringUtil.sameName("contact.getAll", cmd) || StringUtil.sameName("contact.getAllByArray", cmd))
        {
            // The result slot is preset to an empty list, so the script gets "[]" when no contact
            // request is available or nothing is returned.
            if(StringUtil.sameName("contact.getAllByArray", cmd))
                frame.arraySlots[0] = new MoArray("[]");
            else
                frame.stringSlots[0] = "[]";
            ContactResult fcx = new ContactResult();
            ContactRequest caShim;
            if((caShim = ContactService.getRequest()) != null)
            {
                caShim.query(fcx, fcx);
                // start() is called while holding fcx's monitor, and wait() releases it. The
                // thread blocks until fcx is notified.
                if(caShim.hasPending())
                    synchronized(fcx)
                    {
                        caShim.start();
                        try
                        {
                            fcx.wait();
                        }
                        catch(Exception exception) { }
                    }
            }
            if(fcx.records != null)
            {
                MoArray fullList = new MoArray();
                for(int i = 0; i < fcx.records.size(); i++)
                    fullList.add(ContactPicker.toMoArray((MessageBuilder)fcx.records.elementAt(i)));

                if(StringUtil.sameName("contact.getAllByArray", cmd))
                    frame.arraySlots[0] = fullList;
                else
                    frame.stringSlots[0] = fullList.toString();
            }
        } else
        if(StringUtil.sameName("contact.upload", cmd))
        {
            String url = frame.stringSlots[s];
            int attrId = frame.intSlots[n];
            int ifError = frame.intSlots[n + 1];
            ContactUploader.upload((BrowserPage)view, url, attrId, ifError);
        }
    }

    /**
     * Seconds since the epoch, cut to an int. Any other time.* name does nothing.
     */
    private void handleTime(String cmd)
    {
        if(StringUtil.sameName("time.curTimeSec", cmd))
            frame.intSlots[0] = (int)(System.currentTimeMillis() / 1000L);
    }

    private void handleFriend(String cmd, int n, int s, int a)
    {
        if(StringUtil.sameName("friend.select", cmd) || StringUtil.sameName("friend.selectByArray", cmd))
        {
            // Layout: int n is the multi-select flag, n+1 the callback and n+2 the error value,
            // and string s holds the pending changes parsed as an array.
            boolean multiple = frame.intSlots[n] != 0;
            int callback = frame.intSlots[n + 1];
            MoArray pendingChanges = new MoArray(frame.stringSlots[s]);
            int ifError = frame.intSlots[n + 2];
            ScriptRunner taskRunner = new ScriptRunner(this);
            FriendManager.getInstance().chooseFriends(multiple, callback, pendingChanges, taskRunner, ifError, StringUtil.sameName("friend.selectByArray", cmd));
        } else
        if(StringUtil.sameName("friend.getAll", cmd) || StringUtil.sameName("friend.getAllByArray", cmd))
        {
            MoArray friendArray = FriendManager.getInstance().getVisibleFriends();
            if(StringUtil.sameName("friend.getAllByArray", cmd))
                frame.arraySlots[0] = friendArray;
            else
                frame.stringSlots[0] = friendArray.toString();
        } else
        if(StringUtil.sameName("friend.getMyself", cmd) || StringUtil.sameName("friend.getMyselfByArray", cmd))
        {
            MoArray ua = Dispatcher.getInstance().account.toMoArray();
            if(StringUtil.sameName("friend.getMyselfByArray", cmd))
                frame.arraySlots[0] = ua;
            else
                frame.stringSlots[0] = ua.toString();
        } else
        if(StringUtil.sameName("friend.startChat", cmd))
        {
            // A chat is opened only for a buddy id that FriendManager knows.
            int buddyId = frame.intSlots[n];
            if(FriendManager.getInstance().getFriend(buddyId) != null)
                FriendManager.getInstance().openFriendChat(buddyId, true, false);
        } else
        if(StringUtil.sameName("friend.selectIncluding", cmd))
        {
            boolean multiSelect = frame.intSlots[n] != 0;
            MoArray include = frame.arraySlots[a];
            int callback = frame.intSlots[n + 1];
            ScriptRunner taskRunner = new ScriptRunner(this);
            FriendManager.getInstance().pickFriends(view, multiSelect, include, taskRunner, callback);
        } else
        if(StringUtil.sameName("friend.selectExcluding", cmd))
        {
            boolean multiSelect = frame.intSlots[n] != 0;
            MoArray include = frame.arraySlots[a];
            MoArray exclude = frame.arraySlots[a + 1];
            int callback = frame.intSlots[n + 1];
            ScriptRunner taskRunner = new ScriptRunner(this);
            FriendManager.getInstance().pickFriendsWithExtra(view, multiSelect, include, exclude, taskRunner, callback);
        } else
        if(StringUtil.sameName("friend.getImage", cmd))
        {
            // The avatar is copied only when the friend exists and the named item is an
            // ImageSprite.
            QueueEntry qe = view.findItem(frame.stringSlots[s]);
            Friend friend;
            if((friend = FriendManager.getInstance().getFriend(frame.intSlots[n])) != null && (qe instanceof ImageSprite))
                ((ImageSprite)qe).setImage(friend.getImageData());
        } else
        if(StringUtil.sameName("friend.getDetails", cmd))
        {
            Friend friend;
            // Unknown friend ids produce an empty array in array slot 0 instead of null.
            if((friend = FriendManager.getInstance().getFriend(frame.intSlots[n])) != null)
                frame.arraySlots[0] = friend.toMoArray();
            else
                frame.arraySlots[0] = new MoArray("[]");
        } else
        if(StringUtil.sameName("friend.getAllIds", cmd))
            frame.arraySlots[0] = FriendManager.getInstance().getVisibleIds();
        else
        if(StringUtil.sameName("friend.updateRequest", cmd))
            FriendManager.getInstance().fetchRequests();
        else
        if(StringUtil.sameName("friend.updateRequestCount", cmd))
            FriendManager.getInstance().setFilter(frame.intSlots[n]);
        else
        if(StringUtil.sameName("friend.updateAddressFriend", cmd))
            FriendManager.getInstance().fetchFriends();
    }

    private void handleBrowser(String cmd, int n, int s)
    {
        if(StringUtil.sameName("browser.open", cmd))
        {
            String url = frame.stringSlots[s];
            // The URL is handed to the platform only when bbMgr is null.
            if(MORANGE.bbMgr == null)
                MORANGE._platformRequest(url);
            else
                new ScriptRunner(this);
        } else
        if(StringUtil.sameName("browser.close", cmd))
        {
            if(MORANGE.bbMgr != null);
            MORANGE.midlet.show();
        }
    }

    private void handleUtil(String cmd, int n, int s, int a)
    {
        if(StringUtil.sameName("util.randomInt", cmd))
            frame.intSlots[0] = IoUtil.random(frame.intSlots[n]);
        else
        if(StringUtil.sameName("util.getUrlPath", cmd))
            frame.stringSlots[0] = BaseScreen.getUrlPath(frame.stringSlots[s]);
        else
        if(StringUtil.sameName("util.getUrlRoot", cmd))
            frame.stringSlots[0] = BaseScreen.getUrlRoot(frame.stringSlots[s]);
        else
        if(StringUtil.sameName("util.getUrlHash", cmd))
            frame.stringSlots[0] = BaseScreen.getUrlHash(frame.stringSlots[s]);
        else
        if(StringUtil.sameName("util.strSplitByArray", cmd))
        {
            // Splits string s on the separator in s+1 and returns the pieces as a new array in
            // array slot 0.
            String src = frame.stringSlots[s];
            String sep = frame.stringSlots[s + 1];
            String parts[] = StringUtil.split(src, sep);
            MoArray resultArray = new MoArray();
            for(int i = 0; i < parts.length; i++)
                resultArray.add((Object)parts[i]);

            frame.arraySlots[0] = resultArray;
        } else
        if(StringUtil.sameName("util.strJoin", cmd))
        {
            // Values that are strings are joined as they are. Integer and array values are joined
            // as their text, and any other value, such as null, is skipped. The separator is
            // string s+1.
            Vector tmp = new Vector();
            MoArray arr = frame.arraySlots[a];
            for(int i = 0; i < arr.size(); i++)
            {
                Object data[] = arr.get(i);
                if(data[1] instanceof String)
                    tmp.addElement(data[1]);
                else
                if((data[1] instanceof Integer) || (data[1] instanceof MoArray))
                    tmp.addElement(data[1].toString());
            }

            frame.stringSlots[0] = StringUtil.join(tmp, frame.stringSlots[s + 1]);
        } else
        if(StringUtil.sameName("util.alert", cmd))
        {
            String title = frame.stringSlots[s];
            String message = frame.stringSlots[s + 1];
            AlertDialog.show(title, message);
        } else
        if(StringUtil.sameName("util.copy", cmd))
            TextEntryBox.clipboard = frame.stringSlots[s];
    }

    /**
     * Each history action runs on a new thread, so the script instruction returns at once. The
     * optional reload applies to whichever screen is current once the navigation has finished.
     */
    private void handleHistory(String cmd, int n)
    {
        if(StringUtil.sameName("history.back", cmd))
        {
            int count = frame.intSlots[n];
            boolean reload = frame.intSlots[n + 1] != 0;
            if(view instanceof BrowserPage)
                (new Thread() {

                    private final int steps = count;
                    private final BaseScreen page = view;
                    private final boolean reloadAfter = reload;

                    public final void run()
                    {
                        // Goes back the requested number of steps one at a time. A count of 0 or
                        // less skips the loop.
                        for(int i = 0; i < steps; i++)
                            ((BrowserPage)page).controller.goBack(false);

                        SmartCanvas m = SmartCanvas.manager.current;
                        if(reloadAfter && (m instanceof BrowserPage))
                            ((BrowserPage)m).requestPage(false, false);
                    }

                }).start();
        } else
        if(StringUtil.sameName("history.close", cmd))
        {
            boolean reload = frame.intSlots[n] != 0;
            if(view instanceof BrowserPage)
                (new Thread() {

                    private final BaseScreen page = view;
                    private final boolean reloadAfter = reload;

                    public final void run()
                    {
                        ((BrowserPage)page).controller.closeTop(true);
                        SmartCanvas m = SmartCanvas.manager.current;
                        if(reloadAfter && (m instanceof BrowserPage))
                            ((BrowserPage)m).requestPage(false, false);
                    }

                }).start();
        } else
        if(StringUtil.sameName("history.closeAll", cmd))
        {
            boolean reload = frame.intSlots[n] != 0;
            (new Thread() {

                private final boolean reloadAfter = reload;

                public final void run()
                {
                    SmartCanvas.manager.closeAll();
                    SmartCanvas m = SmartCanvas.manager.current;
                    if(reloadAfter && (m instanceof BrowserPage))
                        ((BrowserPage)m).requestPage(false, false);
                }
            }).start();
        }
    }

    private void handlePhoto(String cmd, int n, int s)
    {
        // The upload callbacks run on new child runners that ReportManager keeps.
        if(StringUtil.sameName("photo.uploadPhoto", cmd))
        {
            String filePath = frame.stringSlots[s];
            int callback = frame.intSlots[n];
            ScriptRunner taskRunner = new ScriptRunner(this);
            ReportManager.getInstance();
            ReportManager.report(filePath, taskRunner, callback);
        } else
        if(StringUtil.sameName("photo.getUploadingPhotos", cmd))
        {
            // The ByArray variant returns the snapshot in array slot 0, and the plain one returns
            // its text in string slot 0.
            MoArray photoArray = ReportManager.getInstance().snapshot();
            frame.stringSlots[0] = photoArray.toString();
        } else
        if(StringUtil.sameName("photo.getUploadingPhotosByArray", cmd))
        {
            MoArray photoArray = ReportManager.getInstance().snapshot();
            frame.arraySlots[0] = photoArray;
        } else
        if(StringUtil.sameName("photo.onPhotoUploaded", cmd))
        {
            int callback = frame.intSlots[n];
            ScriptRunner taskRunner = new ScriptRunner(this);
            ReportManager.getInstance().setCallback(taskRunner, callback);
        } else
        if(StringUtil.sameName("photo.view", cmd))
        {
            String url = frame.stringSlots[s];
            int callback = frame.intSlots[n];
            HttpClient httpClient = new HttpClient();
            // photo.view shows a PhotoViewer and lets it receive the saved photo. photo.save hands
            // a child runner to savePhoto as the handler instead.
            MessageHandler hodl = new PhotoViewer();
            ((PhotoViewer)hodl).show(Strings.translate("View Image"), Theme.defaultTheme);
            httpClient.savePhoto(view.getBaseUrl(), url, callback, hodl);
        } else
        if(StringUtil.sameName("photo.save", cmd))
        {
            String url = frame.stringSlots[s];
            int callback = frame.intSlots[n];
            HttpClient httpClient = new HttpClient();
            MessageHandler hodl = new ScriptRunner(this);
            httpClient.savePhoto(view.getBaseUrl(), url, callback, hodl);
        }
    }

    private void handleUser(String cmd, int n, int s)
    {
        if(StringUtil.sameName("user.login", cmd))
        {
            // The username is lowercased before use. Bit 1 of mode turns off automatic login and
            // makes the login thread clear the stored users instead of saving this one.
            final String username = StringUtil.nonNull(frame.stringSlots[s]).toLowerCase();
            final String password = frame.stringSlots[s + 1];
            final int mode = frame.intSlots[n];
            final boolean noAutoLogin = (mode & 1) != 0;
            MORANGE.midlet.NO_AUTO_LOGIN = noAutoLogin;
            // Empty credentials, or a communicator state of 1, return at once with 1 in int slot 0
            // and no login attempt. Otherwise int slot 0 is left as it was.
            if(StringUtil.isEmpty(username) || StringUtil.isEmpty(password) || MORANGE.midlet.communicator.state == 1)
            {
                frame.intSlots[0] = 1;
                return;
            }
            Thread taskRunner = new Thread() {

                private final boolean clearDefault = noAutoLogin;
                private final String user = username;
                private final int flags = mode;
                private final String pass = password;

                public final void run()
                {
                    // Runs off the script thread: logout first, then the stored users are updated,
                    // then login.
                    MORANGE.midlet.logout();
                    if(clearDefault)
                    {
                        MORANGE.midlet.defaultUser = "";
                        Preferences.set("LAST_USER", "");
                        Preferences.set("DEFAULT_USER", "");
                    } else
                    {
                        MORANGE.midlet.defaultUser = user;
                        Preferences.set("LAST_USER", user);
                        Preferences.set("DEFAULT_USER", user);
                    }
                    // flag 2: the password still has to be hashed
                    if((flags & 2) != 0)
                        MORANGE.midlet.login(user, (new PasswordHasher()).hash(pass), true);
                    else
                        MORANGE.midlet.login(user, pass, true);
                }

            };
            taskRunner.start();
        }
    }

    /**
     * Formats an instruction for logs as "[opcode operands]". For example, op {15,3,7} with count
     * 2 gives "[15 3 7]". For opcode 16 the second operand is printed as the constant string it
     * indexes.
     */
    public static String describe(int op[], int opCount, String cp[])
    {
        if(op == null)
            return "";
        StringBuffer sb = new StringBuffer();
        sb.append("[").append(op[0]);
        for(int i = 1; i <= opCount; i++)
        {
            sb.append(" ");
            if(op[0] == 16 && i == 2)
                sb.append(cp[op[i]]);
            else
                sb.append(op[i]);
        }

        sb.append("]");
        return sb.toString();
    }

    /**
     * Passes the received data to IoUtil.dispatch together with this runner's screen. The status
     * is not used.
     */
    public final void handle(String status, byte data[])
    {
        IoUtil.dispatch(data, view);
    }

    /**
     * Always reports the handler as inactive.
     */
    public final boolean isActive()
    {
        return false;
    }

}
