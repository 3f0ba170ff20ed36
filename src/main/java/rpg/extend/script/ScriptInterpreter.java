/*
 * Runs compiled script bytecode one command at a time. Opcodes and operands come from a
 * ByteReader, and system commands are routed to the CanvasBase handle. begin rewinds the stream
 * and pushes a frame holding the block start, command count and next index; resume pops that frame
 * and steps through the remaining commands. resume pushes a frame for each command so that a
 * halted command runs again from its start on the next resume. Commands share four typed variable
 * pools that the script allocates itself, and flags set by host calls tell the loops when to stop.
 * Conditions, loops and system commands all read from the same cursor through evaluateExpression
 * and readOperand, so each path must consume exactly its encoded fields to keep the stream
 * aligned.
 */
package rpg.extend.script;

import java.util.Stack;

import javax.microedition.lcdui.Image;

import app.input.KeyQueue;
import app.script.ScriptResources;
import rpg.game.sprite.Sprite;
import rpg.extend.game.GameManager;

/**
 * 脚本解释器 使用栈式执行引擎执行编译后的字节码脚本
 */
public final class ScriptInterpreter implements Runnable {

    // ---- 脚本数据 & 执行状态 ----

    /** 脚本字节输入流 */
    private ByteReader reader;

    /** 游戏画布引用 */
    private CanvasBase gameApi;

    /** 执行栈 */
    private Stack frames;
    
    /** 循环标志 */
    private boolean looping;

    // ---- 变量池 ----

    /** 整数变量数组 */
    private int[] intVars;

    /** 字符串变量数组 */
    private String[] stringVars;

    /** 图像变量数组 */
    private Image[] imageVars;

    /** 对象(Sprite)变量数组 */
    private Sprite[] objectVars;

    // ---- 执行标志 ----

    /** 暂停标志 */
    private boolean halted;

    /** 重新开始标志 */
    private boolean exitRequested;

    /** 重新加载脚本标志 */
    private boolean rerun;

    /** 脚本结束标志 */
    private boolean finished;
    
    /**
     * 构造函数
     */
    public ScriptInterpreter(ByteReader scriptData, CanvasBase gameApi) {
        // When the header is not 0x01 the constructor returns before storing anything, so reader,
        // gameApi and frames stay null.
        if (scriptData.getHeader() != 0x01) {  //判断脚本是否有效
            return;
        }
        this.reader = scriptData;
        this.gameApi = gameApi;
        this.frames = new Stack();
        // setSize(10) fills the stack with ten null entries; begin clears them with
        // removeAllElements before pushing the first frame.
        this.frames.setSize(0x0A);
    }

    /**
     * 设置游戏API句柄
     */
    public final void setGameApi(CanvasBase api) {
        // Replaces the handle that the system commands in executeCommand and executeHostCall call
        // into; the change applies from the next command that reaches gameApi.
        this.gameApi = api;
    }

    /**
     * 释放所有资源
     */
    public final void release() {
        // Drops every reference, including the variable pools and the frame stack. begin, resume
        // and isDone all dereference reader or frames, so none of them may be called after this.
        this.reader = null;
        this.gameApi = null;
        this.intVars = null;
        this.stringVars = null;
        this.imageVars = null;
        this.objectVars = null;
        this.frames = null;
    }

    /**
     * 开始执行脚本
     */
    public final void begin(boolean await) {
        // Resets the stream position, the frame stack and every control flag, so a restart (resume
        // calls this for exitRequested) starts again from the first command. The variable pools
        // are not touched, so their allocations and values carry over into the new run.
        reader.rewind();
        frames.removeAllElements();
        halted = false;
        finished = false;
        rerun = false;
        exitRequested = false;
        looping = false;
        if (looping) {		// 多线程执行
            new Thread(this).start();
        } else {			// 直接执行
            // The four bytes at the rewound position hold the top-level command count. The frame
            // records where those commands begin (slot 0), how many there are (slot 2) and the
            // index to continue from (slot 3); resume reads back exactly these three slots.
            // Example: a count of 12 gives the frame {position after the count, 12, 0}, and resume
            // then runs commands 0 to 11.
            int cmdCount = reader.readBytes(4);
            RegisterBank frame = newFrame(0);
            frame.setValue(0, reader.getPosition());
            frame.setValue(2, cmdCount);
            frame.setValue(3, 0);
            pushFrame(frame);
        }
    }

    /**
     * 脚本是否已完成
     */
    public final boolean isDone() {
        // Reports completion when host call 703 set finished or when the reader has no bytes left,
        // so a script that runs off its end also counts as done.
        return finished || reader.isAtEnd();
    }

    /**
     * 执行命令列表
     */
    private void runCommands() {
        // Reads a block's 4-byte command count and runs that many commands in order; this is how
        // if and while bodies execute. It returns as soon as a command sets halted or finished,
        // leaving the reader just past that command. For that reason callers check those flags
        // before moving the position.
        int numCommands = reader.readBytes(4);
        for (int i = 0; i < numCommands; i++) {
            executeCommand();
            if (!halted && !finished) {
                continue;
            }
            return;
        }
    }

    /**
     * 执行单条命令 根据操作码分发到对应的处理方法
     */
    private void executeCommand() {
        // The opcode byte chooses declaration, expression, if/else chain, while loop or system
        // command; -1 and any unlisted opcode consume only this byte and do nothing.
        switch (reader.readBytes(1)) {
            case -1:
                return;
                
            case 0: // 变量声明
                switch (reader.readBytes(1)) {
                    case 0: {
                        // Sub-kind 0 allocates one pool from a 1-byte type id and a 2-byte size.
                        // Only the first declaration of each type creates its pool; a later one is
                        // read and ignored, so existing values survive. Example: type 0 with size
                        // 20 gives intVars twenty zeros when intVars was still null.
                        int typeId = reader.readBytes(1);
                        int arraySize = reader.readBytes(2);
                        switch (typeId) {
                            case 0: // int
                                if (intVars == null) {
                                    intVars = new int[arraySize];
                                    return;
                                }
                                break;
                            case 1: // String
                                if (stringVars == null) {
                                    stringVars = new String[arraySize];
                                    return;
                                }
                                break;
                            case 2: // Image
                                if (imageVars == null) {
                                    imageVars = new Image[arraySize];
                                    return;
                                }
                                break;
                            case 3: // Object
                                if (objectVars == null) {
                                    objectVars = new Sprite[arraySize];
                                }
                                break;
                        }
                        return;
                    }
                    case 1:
                        return;
                        
                    // Sub-kind 2 consumes one more byte and falls through to return; sub-kind 1
                    // and other values read nothing further.
                    case 2:
                        reader.readBytes(1);
                    default:
                        return;
                }
                
            case 1: // 表达式
                // The expression runs only for its side effects, such as an assignment; its
                // returned value is dropped.
                evaluateExpression();
                return;
                
            case 2: // if-else 分支
                // An if/else chain starts with its branch count, followed by a table of 4-byte
                // (address, length) pairs read once per pass. Each branch then has its own header:
                // a kind byte and an expression count. nextPt marks the table so that a pass can
                // be repeated. wasHalted keeps the caller's halt state, because halted is cleared
                // at the start of every pass.
                int infoCount = reader.readBytes(1);
                int nextPt = reader.getPosition();
                boolean wasHalted = halted;
                
                do {
                    halted = false;
                    boolean branchTaken = false;
                    int addrs[] = new int[infoCount];
                    int nums[] = new int[infoCount];
                    for (int ai = 0; ai < infoCount; ai++) {
                        addrs[ai] = reader.readBytes(4);
                        nums[ai] = reader.readBytes(4);
                    }
                    
                    // Branches are tested in order, and the first one that passes runs its block.
                    // Kind 0 tests one expression for a value above 0, and kind 1 sums exprCount
                    // expressions and passes when the sum is above 0. Kind 2 passes only when the
                    // sum equals exprCount. Kind -1 runs only when it sits in the last position.
                    for (int ci = 0; ci < infoCount; ci++) {
                        int opcode = reader.readBytes(1);
                        int exprCount = reader.readBytes(1);
                        
                        switch (opcode) {
                            case 0: { // 单表达式分支
                                if (evaluateExpression() > 0) {
                                    runCommands();
                                    branchTaken = true;
                                }
                                break;
                            }
                            case 1: { // OR分支
                                int orresult = 0;
                                for (int o = 0; o < exprCount; o++) {
                                    orresult += evaluateExpression();
                                }
                                if (orresult > 0) {
                                    runCommands();
                                    branchTaken = true;
                                }
                                break;
                            }
                            case 2: { // AND分支
                                int andresult = 0;
                                for (int n = 0; n < exprCount; n++) {
                                    andresult += evaluateExpression();
                                }
                                // Comparisons return 1 or 0, so a sum equal to the count means
                                // that every comparison held. Example: three comparisons returning
                                // 1, 1, 0 sum to 2, not 3, so the block is skipped.
                                if (andresult == exprCount) {
                                    runCommands();
                                    branchTaken = true;
                                }
                                break;
                            }
                            case -1: { // else分支
                                if (ci == infoCount - 1) {
                                    runCommands();
                                    branchTaken = true;
                                }
                                break;
                            }
                        }
                        
                        // A halt or finish inside a branch body stops the chain at once, leaving
                        // the reader where the body stopped rather than at the end of the chain.
                        if (halted || finished) break;
                        
                        // Each table entry's address plus length marks the end of that branch. A
                        // taken branch therefore jumps past the last branch, which is the end of
                        // the whole chain, and a failed test moves on to the next branch's header.
                        // Example: with entries (100, 20) and (120, 15), a taken first branch
                        // moves to 135 and a failed one moves to 120.
                        if (branchTaken) {
                            reader.setPosition(addrs[infoCount-1]+nums[infoCount-1]);
                            break;
                        } else {
                            reader.setPosition(addrs[ci]+nums[ci]);
                            continue;
                        }
                    }
                    
                    // A finish leaves the chain immediately, without restoring wasHalted.
                    if (finished) {
                        break;
                    }
                    
                    // With looping false, a halt ends the chain and stays set for the caller. With
                    // looping true, the pass repeats from nextPt and re-reads the address table.
                    if (halted) {
                        if (!looping) {
                            break;
                        }
                        
                        reader.setPosition(nextPt);
                        continue;
                    }
                } while (halted);
                
                // When no branch halted, the caller's earlier halt state is restored, since every
                // pass cleared it.
                if (!halted) {
                    halted = wasHalted;
                }
                return;
                
            case 3: // while循环
                // A while loop carries the condition address, the loop's total length, a mode byte
                // and the condition count. The mode byte tests the same way as kinds 0, 1 and 2 of
                // an if branch. Each pass seeks back to condAddr and re-evaluates the conditions,
                // and runCommands then reads the body that follows them.
                int condAddr = reader.readBytes(4);
                int loopLength = reader.readBytes(4);
                int modeTag = reader.readBytes(1);
                int checkSize = reader.readBytes(1);
                boolean ranBody;
                
                // The loop repeats only while the body ran and neither finished nor halted was
                // set. An unknown modeTag runs no body, so the loop ends after its first pass.
                do {      
                    ranBody = false;
                    int total = 0;
                    reader.setPosition(condAddr);
                    
                    switch (modeTag) {
                        case 0: {
                            if (evaluateExpression() > 0) {
                                runCommands();
                                ranBody = true;
                            }
                            break; 
                        }
                        case 1: {
                            for (int l = 0; l < checkSize; l++) {
                                total += evaluateExpression();
                            }
                            if (total > 0) { 
                                runCommands(); 
                                ranBody = true; 
                            }
                            break; 
                        }
                        case 2: {
                            for (int m = 0; m < checkSize; m++) {
                                total += evaluateExpression();
                            }
                            if (total == checkSize) { 
                                runCommands(); 
                                ranBody = true; 
                            }
                            break; 
                        }
                    }
        
                } while (ranBody && !finished && !halted);
                
                // condAddr plus loopLength is the end of the loop, and the reader goes there
                // whether the condition failed or a halt or finish stopped the body. Example:
                // condAddr 200 and loopLength 50 continue reading at 250.
                reader.setPosition(condAddr+loopLength);
                return;
                
            case 4: // 系统命令
                // A system command has a 2-byte id and a 1-byte parameter count. All parameters
                // are decoded before dispatch, so ids without a handler still consume their full
                // encoding. vSysParkind keeps each parameter's kind and vSysParStr keeps literal
                // strings in order. vSysParTypeID keeps numbers: two slots for a kind-0 variable
                // reference and one for kinds 2 and 3, which is why its size is twice the
                // parameter count.
                int vSysCmdId1 = reader.readBytes(2);
                int vSysParMunber1 = reader.readBytes(1);
                int vSysParkind[] = new int[vSysParMunber1];
                int vSysParTypeID[] = new int[(vSysParMunber1<<1)];
                String vSysParStr[] = new String[vSysParMunber1];
                int vSysParCout1 = 0;
                int vSysParCout2 = 0;
                int vSysParCout3 = 0;
                
                for (int s = 0; s < vSysParMunber1; s++) {
                    // Kind 0 skips one byte, then stores the referenced variable's type byte and
                    // 2-byte index. Kind 1 reads a literal string, kind 2 stores an operand's
                    // value, and kind 3 stores an expression's result. An unknown kind records
                    // only its kind byte.
                    int sysParTypeid = reader.readBytes(1);
                    vSysParkind[vSysParCout3++] = sysParTypeid;
                    switch (sysParTypeid) {
                    case 0:
                        reader.readBytes(1);
                        vSysParTypeID[vSysParCout2++] = reader.readBytes(1);
                        vSysParTypeID[vSysParCout2++] = reader.readBytes(2);
                        break;
                    case 1:
                        vSysParStr[vSysParCout1++] = readString();
                        break;
                    case 2:
                        vSysParTypeID[vSysParCout2++] = readOperand();
                        break;
                    case 3:
                        vSysParTypeID[vSysParCout2++] = evaluateExpression();
                        break;
                    }
                }
                // Integer division followed by multiplying by 100 gives the id's group, and id %
                // 100 selects the command within that group. Example: id 209 gives group 200 and
                // sub-command 9, which stores getCameraY into an int variable.
                switch (vSysCmdId1 / 100 * 100) {
                    case 0: {
                        switch (vSysCmdId1 % 100) {
                            // The text and image loads take a name from parameter 0 and a number
                            // from parameter 1. readIntValue turns parameter 2 into the
                            // destination slot index rather than a value. stringVars or imageVars
                            // must already have been allocated by a declaration, because the
                            // result is written straight into it.
                            case 0:
                                //加载文本
                                String vLoadStr = readStringOperand(0,vSysParTypeID,vSysParStr,vSysParkind);
                                int vLoadStrLen = readIntOperand(1,vSysParTypeID, vSysParkind);
                                int vLoadStr2 = readIntValue(2,vSysParTypeID, vSysParkind);
                                stringVars[vLoadStr2]=this.gameApi.readText(vLoadStr, vLoadStrLen);
                                break;
                    
                            case 1:
                                //加载图片
                                String vLoadPic = readStringOperand(0,vSysParTypeID,vSysParStr,vSysParkind);
                                int vLoadPicLen = readIntOperand(1,vSysParTypeID, vSysParkind);
                                int vLoadPic2 = readIntValue(2,vSysParTypeID, vSysParkind);
                                imageVars[vLoadPic2]=this.gameApi.loadImage(vLoadPic,vLoadPicLen);
                                break;
                    
                            case 2: 
                                break;
                    
                            case 3:
                                break;
                    
                            case 4:
                                break;
                    
                            case 40:
                                // readIntValue gives the slot to write, so this sets the int
                                // variable named by parameter 0 to 1.
                                int bFalseValue = readIntValue(0,vSysParTypeID, vSysParkind);
                                intVars[bFalseValue]=1;
                                break;
                        }
                        return;
                    }
                    
                    case 100: 
                        switch (vSysCmdId1 % 100) {
                        // Where a command stores a result, the destination parameter goes through
                        // readIntValue to get a slot index, while inputs go through readIntOperand
                        // to get current values. Here parameter 0 is passed to getSprite, and the
                        // returned Sprite fills objectVars at the index from parameter 1.
                        case 0:
                            //加载角色
                            int vLoadSprite=readIntOperand(0,vSysParTypeID, vSysParkind);
                            int vLoadSprite2 = readIntValue(1,vSysParTypeID, vSysParkind);
                            objectVars[vLoadSprite2] = this.gameApi.getSprite(vLoadSprite);
                            break;
                        case 1:
                            break;
                        case 2:
                            break;
                        case 3:
                            int vBuyTrigger = readIntOperand(0,vSysParTypeID, vSysParkind);
                            int vTriggerBuyType = readIntOperand(1,vSysParTypeID, vSysParkind);
                            this.gameApi.removeSprite(vBuyTrigger, vTriggerBuyType);
                            break;
                        case 4:
                            int iTrigger = readIntOperand(0,vSysParTypeID, vSysParkind);
                            int iTriggerType = readIntOperand(1,vSysParTypeID, vSysParkind);
                            int iEvent = readIntOperand(2,vSysParTypeID, vSysParkind);
                            this.gameApi.setSpriteFlags(iTrigger, iTriggerType, iEvent);
                            break;
                        case 7:
                            int eEvent=readIntOperand(0,vSysParTypeID, vSysParkind);
                            int eTarget=readIntOperand(1,vSysParTypeID, vSysParkind);
                            int eTImgId=readIntOperand(2,vSysParTypeID, vSysParkind);
                            this.gameApi.onFlash(eEvent,eTarget,eTImgId);
                            break;
                        case 8:
                            int vDelevent=readIntOperand(0, vSysParTypeID, vSysParkind);
                            this.gameApi.refreshSprite(vDelevent);
                            break;
                        case 9:
                            int pTriggerType = readIntOperand(0,vSysParTypeID, vSysParkind);
                            String  pEventStr = readStringOperand(1,vSysParTypeID,vSysParStr,vSysParkind);
                            int pImgId = readIntOperand(2,vSysParTypeID, vSysParkind);
                            int pTargetId= readIntOperand(3,vSysParTypeID, vSysParkind);
                            this.gameApi.showDialog(pTriggerType,pEventStr,pImgId,pTargetId);
                            break;
                        case 12:
                            int vXpos=readIntOperand(0,vSysParTypeID, vSysParkind);
                            int vSaveXpos = readIntValue(1,vSysParTypeID, vSysParkind);
                            intVars[vSaveXpos] = this.gameApi.getSpriteX(vXpos);
                            break;
                        case 13:
                            int vYpos=readIntOperand(0,vSysParTypeID, vSysParkind);
                            int vSaveYpos = readIntValue(1,vSysParTypeID, vSysParkind);
                            intVars[vSaveYpos] = this.gameApi.getSpriteY(vYpos);
                            break;
                        case 15:
                            // Writes 0 into the int variable named by parameter 1.
                            intVars[readIntValue(1,vSysParTypeID, vSysParkind)] = 0;
                            break;
                        case 20:
                            int vSetColRole = readIntOperand(0,vSysParTypeID,vSysParkind);
                            this.gameApi.pauseSprite(vSetColRole);
                            break;
                        case 21:
                            int vResRole = readIntOperand(0,vSysParTypeID,vSysParkind);
                            this.gameApi.resumeSprite(vResRole);
                            break;
                        case 22:
                            int vSaveRoleColIdx2=readIntOperand(0,vSysParTypeID,vSysParkind);
                            this.gameApi.setHero(vSaveRoleColIdx2);
                            break;
                        case 23:
                            int vColOK1=readIntOperand(0, vSysParTypeID,vSysParkind);
                            int vColOK2=readIntOperand(1, vSysParTypeID, vSysParkind);
                            // Boolean results from the canvas are stored as 1 or 0, so later
                            // comparisons and the summed tests in if and while can read them.
                            intVars[readIntValue(2, vSysParTypeID, vSysParkind)] = this.gameApi.collides(vColOK1,vColOK2) ? 1:0;
                            break;
                        case 24:
                            intVars[readIntValue(0, vSysParTypeID, vSysParkind)] = this.gameApi.isReady() ? 1:0;
                            break;
                        case 25:
                            int holdSprite=readIntOperand(0, vSysParTypeID, vSysParkind);
                            int holdX=readIntOperand(1, vSysParTypeID, vSysParkind);
                            int holdY=readIntOperand(2, vSysParTypeID, vSysParkind);
                            this.gameApi.onHold(holdSprite, holdX, holdY);
                            break;
                        case 26:
                            int shownSprite=readIntOperand(0, vSysParTypeID, vSysParkind);
                            int visible=readIntOperand(1, vSysParTypeID, vSysParkind);
                            this.gameApi.setSpriteVisible(shownSprite, visible);
                            break;
                        case 27:
                            int dragSprite=readIntOperand(0, vSysParTypeID, vSysParkind);
                            int dragX=readIntOperand(1, vSysParTypeID, vSysParkind);
                            int dragY=readIntOperand(2, vSysParTypeID, vSysParkind);
                            this.gameApi.onDrag(dragSprite, dragX, dragY);
                            break;
                        case 28:
                            int pathSprite = readIntOperand(0, vSysParTypeID, vSysParkind);
                            intVars[readIntValue(1, vSysParTypeID, vSysParkind)] = this.gameApi.isPathDone(pathSprite) ? 1:0;
                            break;
                        case 29:
                            int liftSprite=readIntOperand(0, vSysParTypeID, vSysParkind);
                            int liftTicks=readIntOperand(1, vSysParTypeID, vSysParkind);
                            this.gameApi.onLift(liftSprite, liftTicks);
                            break;
                        case 30:
                            int tileSprite=readIntOperand(0, vSysParTypeID, vSysParkind);
                            int spriteTileX=readIntOperand(1, vSysParTypeID, vSysParkind);
                            int spriteTileY=readIntOperand(2, vSysParTypeID, vSysParkind);
                            this.gameApi.setSpriteTile(tileSprite,spriteTileX,spriteTileY);
                            break;
                        case 31:
                            int movedSprite=readIntOperand(0, vSysParTypeID, vSysParkind);
                            int targetSprite=readIntOperand(1, vSysParTypeID, vSysParkind);
                            this.gameApi.moveToSprite(movedSprite,targetSprite);
                            break;
                        case 32:
                            int animKind = readIntOperand(0, vSysParTypeID, vSysParkind);
                            int animTileX=readIntOperand(1, vSysParTypeID, vSysParkind);
                            int animTileY=readIntOperand(2, vSysParTypeID, vSysParkind);
                            int animFlags=readIntOperand(3, vSysParTypeID, vSysParkind);
                            int animRepeat=readIntOperand(4, vSysParTypeID, vSysParkind);
                            this.gameApi.spawnAnimation(animKind,animTileX,animTileY,animFlags,animRepeat);
                            break;
                        case 33:
                            break;
                        case 34:
                            int moveSprite=readIntOperand(0, vSysParTypeID, vSysParkind);
                            int moveTileX=readIntOperand(1, vSysParTypeID, vSysParkind);
                            int moveTileY=readIntOperand(2, vSysParTypeID, vSysParkind);
                            int moveSteps=readIntOperand(3, vSysParTypeID, vSysParkind);
                            this.gameApi.moveSpriteTo(moveSprite,moveTileX,moveTileY,moveSteps);
                            break;
                        case 35:
                            int placedSprite=readIntOperand(0, vSysParTypeID, vSysParkind);
                            int placeTileX=readIntOperand(1, vSysParTypeID, vSysParkind);
                            int placeTileY=readIntOperand(2, vSysParTypeID, vSysParkind);
                            int placeFlags=readIntOperand(3, vSysParTypeID, vSysParkind);
                            this.gameApi.placeSprite(placedSprite,placeTileX,placeTileY,placeFlags);
                            break;
                        case 37:
                            int reachSprite=readIntOperand(0, vSysParTypeID, vSysParkind);
                            intVars[readIntValue(1, vSysParTypeID, vSysParkind)] = this.gameApi.hasReachedTarget(reachSprite) ? 1:0;
                            break;
                        case 38:
                            intVars[readIntValue(0, vSysParTypeID, vSysParkind)] = 1;
                            break;	
                        case 39:
                            int sceneMode=readIntOperand(0, vSysParTypeID, vSysParkind);
                            int sceneArg1=readIntOperand(1, vSysParTypeID, vSysParkind);
                            int sceneArg2=readIntOperand(2, vSysParTypeID, vSysParkind);
                            int sceneArg3=readIntOperand(3, vSysParTypeID, vSysParkind);
                            int sceneArg4=readIntOperand(4, vSysParTypeID, vSysParkind);
                            this.gameApi.runSceneCommand(sceneMode, sceneArg1, sceneArg2, sceneArg3, sceneArg4);
                            break;
                        case 40:
                            intVars[readIntValue(0, vSysParTypeID, vSysParkind)] = 1;
                            break;
                        case 41:
                            intVars[readIntValue(0, vSysParTypeID, vSysParkind)] = this.gameApi.isFinished() ? 1:0;
                            break;
                    
                        // Unhandled sub-commands return at once; their parameter bytes were
                        // already consumed above, so the stream stays aligned.
                        default:
                            return;
                        }
                        return;
                    
                    case 200:
                        switch (vSysCmdId1 % 100) {
                        case 4:
                            int vLearnPos=readIntOperand(0,vSysParTypeID,vSysParkind);
                            int vLearnPos2=readIntOperand(1,vSysParTypeID,vSysParkind);
                            int vLearnPos3=readIntOperand(2,vSysParTypeID,vSysParkind);
                            this.gameApi.give(vLearnPos,vLearnPos2,vLearnPos3);
                            break;
                        case 8:
                            intVars[readIntValue(0, vSysParTypeID, vSysParkind)]=this.gameApi.getCameraX();
                            break;
                        case 9:
                            intVars[readIntValue(0, vSysParTypeID, vSysParkind)]=this.gameApi.getCameraY();
                            break;
                        case 10:
                            intVars[readIntValue(0, vSysParTypeID, vSysParkind)]=this.gameApi.getViewWidth();
                            break;
                        case 11:
                            intVars[readIntValue(0, vSysParTypeID, vSysParkind)]=this.gameApi.getViewHeight();
                            break;
                        case 12:
                            int vSaveRatationPosX=readIntOperand(0, vSysParTypeID, vSysParkind);
                            int vSaveRatationPosY=readIntOperand(1, vSysParTypeID, vSysParkind);
                            this.gameApi.scrollCameraTo(vSaveRatationPosX,vSaveRatationPosY);
                            break;
                        case 13:
                            this.gameApi.clearCameraTarget();
                            break;
                        case 14:
                            intVars[readIntValue(0, vSysParTypeID, vSysParkind)] = this.gameApi.canSave() ? 1:0;
                            break;
                        case 15:
                            break;
                        case 16:
                            break;
                        case 17:
                            break;
                        case 18:
                            int vRolePosType=readIntOperand(0, vSysParTypeID, vSysParkind);
                            int vRolePosName=readIntOperand(1, vSysParTypeID, vSysParkind);
                            this.gameApi.setPartyCommand(vRolePosType, vRolePosName);
                            break;
                        case 19:
                            int vRoleSet=readIntOperand(0, vSysParTypeID, vSysParkind);
                            int vRoleSet2=readIntOperand(1, vSysParTypeID, vSysParkind);
                            int vRoleSet3=readIntOperand(2, vSysParTypeID, vSysParkind);
                            int vRoleSet4=readIntOperand(3, vSysParTypeID, vSysParkind);
                            int vRoleSet5=readIntOperand(4, vSysParTypeID, vSysParkind);
                            this.gameApi.startBattle(vRoleSet,vRoleSet2,vRoleSet3,vRoleSet4,vRoleSet5);
                            break;
                        case 20:
                            break;
                        case 21:
                            intVars[readIntValue(0, vSysParTypeID, vSysParkind)]=this.gameApi.getProgress();
                            break;
                        case 22:
                            int vSetResult=readIntOperand(0, vSysParTypeID, vSysParkind);
                            this.gameApi.openTrade(vSetResult);
                            break;
                        case 23:
                            int vEnemyPlayNum=readIntOperand(0, vSysParTypeID, vSysParkind);
                            int vEnemyPlayIndex=readIntOperand(1, vSysParTypeID, vSysParkind);
                            this.gameApi.changeParty(vEnemyPlayNum,vEnemyPlayIndex);
                            break;
                        case 24:
                            break;
                        case 25:
                            intVars[readIntValue(0, vSysParTypeID, vSysParkind)]=this.gameApi.healParty() ? 1:0;
                            break;
                        case 26:
                            break;
                        case 27:
                            break;
                        case 29:
                            int vDarwRoleName=readIntOperand(0, vSysParTypeID, vSysParkind);
                            int vDarwRoleIndex=readIntOperand(1, vSysParTypeID, vSysParkind);
                            int vDarwRoleEnemy1=readIntOperand(2, vSysParTypeID, vSysParkind);
                            this.gameApi.take(vDarwRoleName,vDarwRoleIndex,vDarwRoleEnemy1);
                            break;
                        case 30:
                            int vRolesCount=readIntOperand(0, vSysParTypeID, vSysParkind);
                            int vRolesCount2=readIntOperand(1, vSysParTypeID, vSysParkind);
                            int vRolesCount3=readIntOperand(2, vSysParTypeID, vSysParkind);
                            this.gameApi.changeMap(vRolesCount,vRolesCount2,vRolesCount3);
                            break;
                        case 31:
                            String vResMapStr=readStringOperand(0, vSysParTypeID, vSysParStr, vSysParkind);
                            this.gameApi.showCountdown(vResMapStr);
                            break;
                        case 32:
                            break;
                        case 33:
                            break;
                        case 34:
                            break;
                        case 35:
                            break;
                        case 37:
                            int vMoveAmongName1=readIntOperand(0, vSysParTypeID, vSysParkind);
                            int vMoveAmongName2=readIntOperand(1, vSysParTypeID, vSysParkind);
                            // Sub-command 37 reuses changeMap with a fixed first argument of 0,
                            // passing parameters 0 and 1 as the other two arguments.
                            this.gameApi.changeMap(0,vMoveAmongName1,vMoveAmongName2);
                            break;
                        default:
                            return;
                        }
                        return;
                    
                    case 600:
                        switch (vSysCmdId1 % 100) {
                        case 0:
                            int red = readIntOperand(0, vSysParTypeID, vSysParkind);
                            int green = readIntOperand(1, vSysParTypeID, vSysParkind);
                            int blue = readIntOperand(2, vSysParTypeID, vSysParkind);
                            this.gameApi.setDrawColor(red, green, blue);
                            break;
                        case 1:
                            int clipX = readIntOperand(0, vSysParTypeID, vSysParkind);
                            int clipY = readIntOperand(1, vSysParTypeID, vSysParkind);
                            int clipWidth = readIntOperand(2, vSysParTypeID, vSysParkind);
                            int clipHeight = readIntOperand(3, vSysParTypeID, vSysParkind);
                            this.gameApi.setClipArea(clipX, clipY, clipWidth, clipHeight);
                            break;
                        case 2:
                            int lineX1 = readIntOperand(0, vSysParTypeID, vSysParkind);
                            int lineY1 = readIntOperand(1, vSysParTypeID, vSysParkind);
                            int lineX2 = readIntOperand(2, vSysParTypeID, vSysParkind);
                            int lineY2 = readIntOperand(3, vSysParTypeID, vSysParkind);
                            this.gameApi.drawLineSegment(lineX1, lineY1, lineX2, lineY2);
                            break;
                        case 3:
                            int frameX = readIntOperand(0, vSysParTypeID, vSysParkind);
                            int frameY = readIntOperand(1, vSysParTypeID, vSysParkind);
                            int frameWidth = readIntOperand(2, vSysParTypeID, vSysParkind);
                            int frameHeight = readIntOperand(3, vSysParTypeID, vSysParkind);
                            this.gameApi.drawFrame(frameX, frameY, frameWidth,frameHeight);
                            break;
                        case 4:
                            int fillX = readIntOperand(0, vSysParTypeID, vSysParkind);
                            int fillY = readIntOperand(1, vSysParTypeID, vSysParkind);
                            int fillWidth = readIntOperand(2, vSysParTypeID, vSysParkind);
                            int fillHeight = readIntOperand(3, vSysParTypeID, vSysParkind);
                            this.gameApi.fillArea(fillX, fillY,fillWidth, fillHeight);
                            break;
                        case 5:
                            int boxX=readIntOperand(0, vSysParTypeID, vSysParkind);
                            int boxY=readIntOperand(1, vSysParTypeID, vSysParkind);
                            int boxWidth=readIntOperand(2, vSysParTypeID, vSysParkind);
                            int boxHeight=readIntOperand(3, vSysParTypeID, vSysParkind);
                            int arcWidth=readIntOperand(4, vSysParTypeID, vSysParkind);
                            int arcHeight=readIntOperand(5, vSysParTypeID, vSysParkind);
                            this.gameApi.drawRoundBox(boxX,boxY,boxWidth,boxHeight,arcWidth,arcHeight);
                            break;
                        case 6:
                            // Every drawing argument in this group is read as a value, except this
                            // image slot, which goes through readIntValue so that it can index
                            // imageVars directly.
                            int imageSlot=readIntValue(0, vSysParTypeID, vSysParkind);
                            int imageX =readIntOperand(1, vSysParTypeID, vSysParkind);
                            int imageY =readIntOperand(2, vSysParTypeID, vSysParkind);
                            int imageAnchor =readIntOperand(3, vSysParTypeID, vSysParkind);
                            this.gameApi.drawImageAt(imageVars[imageSlot], imageX,imageY,imageAnchor);
                            break;
                        case 7:
                            // The text may be a literal or a reference to a string variable;
                            // readStringOperand resolves either form for parameter 0.
                            String vText=readStringOperand(0, vSysParTypeID, vSysParStr, vSysParkind);
                            int textX=readIntOperand(1, vSysParTypeID, vSysParkind);
                            int textY=readIntOperand(2, vSysParTypeID, vSysParkind);
                            int textAnchor=readIntOperand(3, vSysParTypeID, vSysParkind);
                            this.gameApi.drawTextAt(vText, textX,textY,textAnchor);
                            break;
                        }
                        return;
                    
                    case 700:
                        // Group 700 goes to executeHostCall, which changes the interpreter's own
                        // flags and reader instead of calling the canvas.
                        this.executeHostCall(vSysCmdId1 % 100, vSysParTypeID, vSysParStr, vSysParkind);
                        return;
                        
                    case 400:
                        switch (vSysCmdId1 % 100) {
                        case 0:
                            // Reads the current key from the shared KeyQueue and maps codes 1, 2,
                            // 4, 8 and 16 to 4, 6, 2, 8 and 5; any other code stores -1. Example:
                            // a current key of 4 writes 2 into the int variable named by parameter
                            // 0.
                            int vInputKey=readIntValue(0, vSysParTypeID, vSysParkind);
                            int vkey = -1;
                            int key = KeyQueue.getInstance().getCurrentKey();
                            switch (key) {
                                case 1:  vkey= 4;	break;
                                case 2:  vkey= 6;	break;
                                case 4:  vkey= 2;	break;
                                case 8:  vkey= 8;	break;
                                case 16: vkey= 5;	break;
                            }
                            intVars[vInputKey] = vkey;
                            break;
                        case 1:
                            break;
                        case 2:
                            GameManager.clearFlags();
                            break;
                        default:
                            return;
                        }
                        return;
                        
                    case 500:
                        // Groups 500 and 300, and any group without a case, consume nothing beyond
                        // the parameters already read.
                        return;
                
                    case 300:
                        return;
                
                    default:
                        return;
                }
                
            default:
                return;
        }
    }

    /**
     * 计算表达式
     */
    private int evaluateExpression() {
        // The first byte selects the expression form. Forms 0 and 2 assign and return 0, form 1
        // returns an arithmetic result and form 3 returns a 0 or 1 comparison. Form -1 returns 1.
        int tempVars[]=null;
        int calcSize = 0;
        int itemVCount=0;
        
        switch (reader.readBytes(1)) {
            case 0: // 赋值为字符串
                // readOperand supplies the destination index here. A kind-2 reference to a string,
                // image or object variable returns its slot number, and an immediate returns its
                // own value. readString may give null, which is stored as is.
                itemVCount = readOperand();
                String vString1 = readString();
                stringVars[itemVCount] = vString1;
                return 0;
                
            case 1:
                // Form 1 reads an operand count, that many operands, and then count minus one
                // operator bytes. computeArithmetic folds them left to right with no precedence.
                // Example: operands 2, 3, 4 with operators 10 and 12 give (2 + 3) * 4 = 20, not
                // 14. The count must be at least 1, because 0 makes a negative array size and
                // throws NegativeArraySizeException.
                itemVCount = reader.readBytes(1);
                tempVars = new int[itemVCount];
                for (int v = 0; v < itemVCount; v++) {
                    tempVars[v] = readOperand();
                }
                calcSize = itemVCount - 1;
                int calcVars[] = new int[calcSize];
                for (int i = 0; i < calcSize; i++) {
                    calcVars[i] = reader.readBytes(1);
                }
                return computeArithmetic(tempVars, calcVars);
                
            case 2: // 数组元素赋值
                // Sub-form 1 targets a string variable through a 2-byte index, skips one byte,
                // then reads a value tag. Tag 0 reads a 4-byte value and clears the string only
                // when that value is 0. Tag 2 with a follow-up byte of 1 copies the reference held
                // in another string variable.
                int vArrayAssignType = reader.readBytes(1);
                switch (vArrayAssignType) {
                    case 1: {
                        int vreadBytes1 = reader.readBytes(2);
                        reader.readBytes(1);
                        int vBooleanSetType = reader.readBytes(1);
                        switch (vBooleanSetType) {
                            case 0: {
                                int vClearValue = reader.readBytes(4);
                                if (vClearValue == 0) {
                                    stringVars[vreadBytes1] = null;
                                }
                                break;
                            }
                            case 2: {
                                switch (reader.readBytes(1)) {
                                    case 1:
                                        int vCopyFrom = reader.readBytes(2);
                                        stringVars[vreadBytes1] = stringVars[vCopyFrom];
                                        break;
                                }
                                break;
                            }
                        }
                        break;
                    }
                    // Sub-form 2 names a pool (0 int, 1 String, 2 Image, 3 Sprite), a 2-byte
                    // destination index and a length byte. Only the int pool uses the length, as
                    // the operand count for a left-to-right fold like form 1. The other pools read
                    // a value tag: 0 skips 4 bytes and clears the slot, and 2 skips the source
                    // type byte and copies the slot at a 2-byte source index.
                    case 2: {
                        // 哪一类型组
                        int GetClass = reader.readBytes(1);
                        int GetNmuber = reader.readBytes(2);
                        int SetLength = reader.readBytes(1);
                        switch (GetClass) {
                            case 0: {
                                int vgetintArray[] = new int[SetLength];
                                // SetLength must be at least 1. The value is computed before it is
                                // stored, so the destination variable may also appear among its
                                // own operands.
                                int vsetintArray[] = new int[SetLength - 1];
                                for (int ename11 = 0; ename11 < SetLength; ename11++) {
                                    vgetintArray[ename11] = readOperand();
                                }
                                for (int iLoop2 = 0; iLoop2 < SetLength - 1; iLoop2++) {
                                    vsetintArray[iLoop2] = reader.readBytes(1);
                                }
                                int ifCompute = computeArithmetic(vgetintArray, vsetintArray);
                                intVars[GetNmuber] = ifCompute;
                                break;
                            }
                            case 1: {
                                int BvresultType = reader.readBytes(1);
                                switch (BvresultType) {
                                    case 0:
                                        reader.readBytes(4);
                                        stringVars[GetNmuber] = null;
                                        break;
                                    case 2:
                                        reader.readBytes(1);
                                        int vSetBvresult1 = reader.readBytes(2);
                                        stringVars[GetNmuber] = stringVars[vSetBvresult1];
                                        break;
                                }
                                break;
                            }
                            case 2: {
                                int imgResultType = reader.readBytes(1);
                                switch (imgResultType) {
                                    case 0:
                                        reader.readBytes(4);
                                        imageVars[GetNmuber] = null;
                                        break;
                                    case 2:
                                        reader.readBytes(1);
                                        int vSetImgResult = reader.readBytes(2);
                                        imageVars[GetNmuber] = imageVars[vSetImgResult];
                                        break;
                                }
                                break;
                            }
                            case 3: {
                                int objResultType = reader.readBytes(1);
                                switch (objResultType) {
                                    case 0:
                                        reader.readBytes(4);
                                        objectVars[GetNmuber] = null;
                                        break;
                                    case 2:
                                        reader.readBytes(1);
                                        int vSetObjResult = reader.readBytes(2);
                                        objectVars[GetNmuber] = objectVars[vSetObjResult];
                                        break;
                                }
                                break;
                            }
                        }
                        break;
                    }
                }
                return 0;
                
            case 3: {
                int iVar0 = 0;
                // Form 3 reads two operands with a relation byte between them. It returns 1 when
                // the relation holds and 0 otherwise, including for unknown relation codes.
                // Example: operands 5 and 3 with relation 0 return 1.
                int iVar2 = readOperand();
                int iVar3 = reader.readBytes(1);//种类
                int iVar4 = readOperand();//值
                switch (iVar3) {
                    case 0: // 大于
                       if (iVar2 > iVar4)// 结果为真
                       iVar0 = 1;
                       return iVar0;
                       
                    case 1: // 小于
                        if (iVar2 < iVar4)// 结果为真
                        iVar0 = 1;
                        return iVar0;
                        
                    case 2: // 大于等于
                        if (iVar2 >= iVar4)// 结果为真
                        iVar0 = 1;
                        return iVar0;
                        
                    case 3: // 小于等于
                        if (iVar2 <= iVar4)// 结果为真
                        iVar0 = 1;
                        return iVar0;
                        
                    case 4: // 等于
                        if (iVar2 == iVar4)// 结果为真
                        iVar0 = 1;
                        return iVar0;
                        
                    case 5: // 不等于
                        if (iVar2 != iVar4)// 结果为真
                        iVar0 = 1;
                        return iVar0;
                        
                    default:
                        return 0;
                }
            }
                
            // -1 returns 1 without reading further bytes, so it works as an always-true
            // expression.
            case -1:
                return 1;
    
            default:
                return 0;
        }
    }

    /**
     * 读取操作数 操作数类型: 0=立即数(int), 2=变量引用, 其它返回-1
     */
    private int readOperand() {
        int operandVal = 0;

        // Tag 0 is a 4-byte immediate, and tag 2 is a variable reference. An int-pool reference
        // returns the variable's current value, while string, image and object references return
        // the 2-byte index itself, because those values are not ints. An unknown pool type returns
        // 0 after reading only its type byte, and any other tag returns -1 after reading just the
        // tag.
        switch (reader.readBytes(1)) {
            case 0: // 立即数
                operandVal = reader.readBytes(4);
                break;
            case 2: // 变量引用
                int i = 0;
                switch (reader.readBytes(1)) {
                    case 0: // int变量
                        i = reader.readBytes(2);
                        operandVal = intVars[i];
                        break;
                    case 1: // 其它变量的序号
                    case 2:
                    case 3:
                        i = reader.readBytes(2);
                        operandVal = i;
                        break;

                    default:
                        break;
                }
                break;

            default:
                operandVal = -1;
                break;
        }

        return operandVal;
    }

    /**
     * 读取字符串操作数
     */
    private String readString() {
        String charResult = null;

        // Only tag 1 carries a string, which the reader's own readString decodes. Any other tag
        // returns null and consumes only that tag byte.
        switch (reader.readBytes(1)) {

            case 1:
                charResult = reader.readString();
                break;
            default:
                charResult = null;
                break;
        }

        return charResult;
    }

    /**
     * 算术运算求值
     */
    private int computeArithmetic(int elements[], int operators[]) {
        // elements[0] seeds the result, and opCount points at the next element; each known
        // operator consumes one element. Operator codes outside 10 to 14 are skipped without
        // consuming an element, so that element goes to the next operator. Java int rules apply: /
        // and % truncate toward zero, a zero divisor throws ArithmeticException, and overflow
        // wraps. Example: elements {-7, 2} with operator 13 give -3.
        int numCount = 0;
        int opCount = 0;
        int opTOTAL = operators.length;
        ++opCount;
        int result = elements[numCount];

        for (int i = 0; i < opTOTAL; ++i) {
            switch (operators[i]) {
                case 10: // +
                    result += elements[opCount];
                    ++opCount;
                    break;
                case 11: // -
                    result -= elements[opCount];
                    ++opCount;
                    break;
                case 12: // *
                    result *= elements[opCount];
                    ++opCount;
                    break;
                case 13: // /
                    result /= elements[opCount];
                    ++opCount;
                    break;
                case 14: // %
                    result %= elements[opCount];
                    ++opCount;
                    break;
            }
        }

        return result;
    }
    
    /**
     * 读取整数操作数
     * 
     * @param index  参数序号
     * @param values 参数值数组
     * @param kinds  参数类型数组
     */
    private int readIntOperand(int index, int values[], int kinds[]) {
        int result = 0;
        int valuePos = 0;
        int param = 0;
        int varType = 0;
        // Walks parameters 0 to index to find where parameter index sits in the value array:
        // kind 0 takes two slots, kinds 2 and 3 take one, kind 1 none. The result of the last
        // parameter walked is returned. Example: kinds {1, 0, 2} with values {0, 5, 7}: parameter
        // 2 skips the string, steps over two slots for the reference and returns 7.
        for (; param <= index; param++) {
            switch (kinds[param]) {
                // 变量引用
                case 0:
                    // For a reference, values holds the pool type and then the index. Only an
                    // int-pool reference (type 0) is looked up, in intVars.
                    varType = values[valuePos];
                    if (varType == 0) {
                        // 替换成变量赋值
                        result = intVars[values[valuePos + 1]];
                    }
                    valuePos = valuePos + 2;
                    break;
                // 操作数
                case 2:
                    result = values[valuePos];
                    valuePos++;
                    break;
                // 表达式
                case 3:
                    result = values[valuePos];
                    valuePos++;
                    break;
            }
        }

        return result;
    }

    /**
     * 读取整数变量值
     */
    private int readIntValue(int index, int values[], int kinds[]) {
        // Walks the parameters the same way as readIntOperand, but returns a kind-0 reference's
        // stored index instead of looking it up, which makes it the way to get a destination slot.
        // Kinds 2 and 3 still return their plain value. Example: kinds {0} with values {0, 7}
        // return 7, where readIntOperand would return intVars[7].
        int result = 0;
        int valuePos = 0;
        int param = 0;
        for (; param <= index; param++) {
            switch (kinds[param]) {
                // 变量引用
                case 0:
                    result = values[valuePos + 1];
                    valuePos = valuePos + 2;
                    break;
                // 操作数
                case 2:
                    result = values[valuePos];
                    valuePos++;
                    break;
                // 表达式
                case 3:
                    result = values[valuePos];
                    valuePos++;
                    break;
    
            }
        }
        return result;
    }

    /**
     * 读取字符串操作数
     * 
     * @param index   参数序号
     * @param values  参数值数组
     * @param strings 字符串参数数组
     * @param kinds   参数类型数组
     */
    private String readStringOperand(int index, int values[], String strings[], int kinds[]) {
        // Keeps two cursors. valuePos steps over number slots (two for a reference, one for kinds
        // 2 and 3), and stringPos steps over literal strings, so each parameter finds its own
        // entry in whichever array holds it. A kind-0 reference yields a string only when its pool
        // type is 1. Example: kinds {2, 1} with strings {"a"} return "a" for index 1 after
        // valuePos has moved past the operand.
        String result = null;
        int valuePos = 0;
        int stringPos = 0;

        for (int i = 0; i <= index; i++) {
            switch (kinds[i]) {
                // 变量引用
                case 0:
                    if (values[valuePos] == 1) {
                        // 替换成变量赋值
                        result = this.stringVars[values[valuePos + 1]];
                    }
                    valuePos += 2;
                    break;
                // 类型是String
                case 1:
                    result = strings[stringPos++];
                    break;
                // 操作数或表达式
                case 2:
                case 3:
                    valuePos += 1;
                    break;
    
            }
        }
        return result;
    }

    /**
     * 线程运行入口
     */
    public final void run() {
        // Thread entry point. It runs one block from the reader's current position by reading that
        // block's command count, without the frame bookkeeping that resume performs.
        runCommands();
    }

    /**
     * 恢复脚本执行(从暂停点继续)
     */
    public final void resume() {
        // The defaults apply only when the stack is empty, and in that case nothing runs.
        // Otherwise the top frame supplies the block start (slot 0), the command count (slot 2)
        // and the index of the next command (slot 3).
        int temp3 = Integer.MAX_VALUE;
        int temp2 = 0;
        
        if (!frames.isEmpty()) {
            RegisterBank backCommand = popFrame();
            int tempback = backCommand.getValue(0);
            temp2 = backCommand.getValue(2);
            temp3 = backCommand.getValue(3);
            reader.setPosition(tempback);
            // Before each command, a type-1 frame records that command's start position and index;
            // it is popped only after the command completes normally. Example: starting from {P,
            // 3, 0}, if command 1 halts, the stack keeps {start of command 1, 3, 1}. The next
            // resume seeks there and runs command 1 again before command 2.
            for (; temp3 < temp2; ++temp3) {
                RegisterBank commandhasback = newFrame(1);
                commandhasback.setValue(0, reader.getPosition());
                commandhasback.setValue(2, temp2);
                commandhasback.setValue(3, temp3);
                pushFrame(commandhasback);
                executeCommand();
                // A halt clears the flag and returns, keeping the command's frame so that the
                // halted command is repeated on the next call.
                if (halted) {
                    halted = false;
                    reader.setPosition(tempback);
                    return;
                }
                else if (finished) {
                    return;
                }
                else if (rerun) {
                    // After host call 704 loads a chunk, the new reader's command count replaces
                    // temp2. temp3 becomes -1 so that the loop increment restarts at index 0, and
                    // the command's frame is dropped.
                    rerun = false;
                    temp3 = -1;
                    temp2 = reader.readBytes(4);
                    popFrame();
                }
                else if (exitRequested) {
                    exitRequested = false;
                    begin(false);
                    return;
                }                
                else { 
                    // A command that completed normally removes its own frame, leaving the stack
                    // as it was before that command.
                    popFrame();
                }
            }

        }
    }
    
    /**
     * 将栈帧压入执行栈
     */
    private void pushFrame(RegisterBank frame) {
        // Frames are only pushed through this method, so every entry is a RegisterBank.
        frames.push(frame);
    }

    /**
     * 从执行栈弹出栈帧
     */
    private RegisterBank popFrame() {
        // The cast is needed because Stack holds Object. pop on an empty stack throws
        // EmptyStackException, so resume checks isEmpty before its first pop.
        return (RegisterBank) frames.pop();
    }

    /**
     * 创建新的栈帧
     * 
     * @param type 栈帧类型
     */
    private RegisterBank newFrame(int type) {
        // Type 0 is used for the initial frame from begin, and type 1 for the per-command frames
        // from resume.
        return new RegisterBank(type);
    }

    /**
     * Handles group 700 by changing the interpreter's own state. Command 2 requests a restart and
     * 3 marks the script finished; resume and the loops act on both. Command 4 replaces the reader
     * with a chunk of ScriptResources.scriptBytes chosen by parameter 0. Command 5 halts, so
     * resume repeats the current command next time, and 6 passes parameter 0 to
     * gameApi.restartFrom. Other numbers do nothing.
     */
    private void executeHostCall(int command, int values[], String strings[], int kinds[]) {
        switch (command) {
            case 2: // 重新开始脚本
                exitRequested = true;
                break;
            case 3: // 脚本结束
                finished = true;
                break;
            case 4: { // 加载新脚本
                int chunk = readIntOperand(0, values, kinds);
                reader = null;
                reader = new ByteReader();
                // rerun is set only if loadChunk completes; if it throws, the stack trace is
                // printed and rerun stays false.
                try {
                    reader.loadChunk(ScriptResources.scriptBytes, chunk);
                    rerun = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
                break;
            }
            case 5: // 暂停脚本执行
                halted = true;
                break;
            case 6: {
                int result1 = readIntOperand(0, values, kinds);
                gameApi.restartFrom(result1);
                break;
            }
        }
    }

}
