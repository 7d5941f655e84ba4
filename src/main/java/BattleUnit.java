import javax.microedition.lcdui.Image;

import fixedpoint.MathUtil;

/**
 * 战斗单位类 - 表示游戏中具有战斗能力的实体
 * 继承自 Actor 基类，扩展了战斗状态机和行为逻辑
 */
public class BattleUnit extends Actor {

    // ==================== 常量定义 ====================
    
    /** 追击移动速度 */
    private static final byte chaseSpeed = 12;
    
    /** 状态值：计算朝向目标的追击速度后转入追击 */
    public static final byte chaseState = 50;

    // ==================== 构造函数 ====================

    /**
     * 构造函数 - 基于精灵数据创建战斗单位
     * @param spriteData 精灵资源数据
     * @param opaque 世界管理器引用
     */
    public BattleUnit(SpriteData spriteData, GameWorld opaque) {
        super.initFromData(spriteData, opaque);
        initUnit();
    }

    /**
     * 构造函数 - 基于直接图像资源创建战斗单位
     * @param imagePath 图像资源路径
     * @param frameImage 帧图像数据
     * @param world 世界管理器引用
     */
    public BattleUnit(String imagePath, Image frameImage, GameWorld world) {
        super.initFromImage(imagePath, frameImage, world);
        initUnit();
    }

    // ==================== 核心方法 ====================

    /**
     * 每帧更新逻辑 - 处理单位的状态机行为
     * @param gameApp 游戏应用对象引用
     */
    public void update(MainCanvas gameApp) {
        // Once the sprite is hidden (state 9), the unit does nothing more.
        if (!isVisibleSprite()) {
            return;
        }
        
        // 实时更新玩家对象引用（确保引用最新）
        setOwner(gameApp.game.getHero());
        
        // 根据当前状态执行对应行为
        switch (state) {
            case 2: // 攻击状态 (State 2: Attack)
                // The attack runs until the second-to-last frame, then the unit ends itself.
                if (getFrameIndex() < getFrameCount() - 1) {
                    // 攻击关键帧检测（帧索引0,3,5时检测碰撞）
                    if (getFrameIndex() == 0 || getFrameIndex() == 3 || getFrameIndex() == 5) {
                        Actor hero = gameApp.game.getHero();
                        setOwner(hero);
                        
                        // 碰撞检测：检测攻击区域是否与玩家重叠
                        if (getOwner().isActive() && 
                            overlapsBox(hitbox[0], hitbox[1], hitbox[2], hitbox[3], 
                                         hero.posX + hero.hitbox[0], hero.posY + hero.hitbox[1], 
                                         hero.hitbox[2], hero.hitbox[3])) {
                            // 计算并应用伤害
                            hero.applyDamage(hero.getHealth() - getBaseAttack());
                            
                            if (hero.getHealth() <= 0) {
                                // A hero with role 1 is not switched to state 1, even at zero
                                // health.
                                if (hero.getState() != 1) {
                                    hero.setState((byte) 1); // 死亡状态
                                }
                            } else {
                                hero.setState((byte) 4); // 受击状态
                            }
                        }
                    }
                    advanceFrame(); // 播放下一帧
                } else {
                    setState((byte) 9); // 攻击结束，单位失效
                }
                break;
                
            case 8: // 追击状态 (State 8: Chase)
                advanceFrame(); // 播放追击动画
                
                // A result of -1 ends the chase unless the role is 9, and 1 starts the attack. Any
                // other result steps searchRange vertically.
                switch (moveVertical(gameApp.game, searchRange)) {
                    case -1:
                        if (getState() != 9) {
                            setState((byte) 9);
                        }
                        break;
                        
                    case 1:
                        setState((byte) 2); // 切换到攻击状态
                        break;
                        
                    default:
                        translate(0, searchRange);
                        break;
                }
                
                // The horizontal step always applies, even on the frame the state changes. damage
                // holds the horizontal speed set in state 50.
                translate(this.damage, 0);
                break;
        }
    }

    // ==================== 初始化方法 ====================

    /**
     * 初始化单位默认属性
     */
    private void initUnit() {
        combatPhase = 6;
        
        // 设置碰撞盒（X,Y,width,height）
        setHitbox((byte) -8, (byte) -60, (byte) 16, (byte) 60);
        
        // 默认不激活
        setActive(false);
        
        // 设置护甲值
        setBaseAttack(11);
        
        // 设置渲染优先级
        setPriority((byte) 3);
    }

    // ==================== 移动控制方法 ====================

    /**
     * 应用水平移动
     * @param distance 移动距离（像素）
     */
    public void applyMove(int distance) {
    }

    /**
     * 应用跳跃
     * @param power 跳跃力度
     */
    public void applyJump(int power) {
    }

    // ==================== 状态机核心 ====================

    /**
     * 设置单位状态
     * @param newState 新状态值
     * @throws NullPointerException 当动画数据未初始化时抛出
     */
    public void setState(byte newState) {
        // Every state change needs frameData, because states 8 and 2 read from it.
        if (frameData == null) {
            throw new NullPointerException();
        }
        
        this.state = newState;
        switch (newState) {
            case 8: // 追击
                setAction(frameData[0]);
                break;
                
            case 2: // 攻击
                setAction(frameData[1]);
                break;
                
            // The unit aims at the owner offset 8 px against its facing. The vector is scaled to
            // length 12: dx 30, dy 40 gives length 50 and speeds 12*0.6 and 12*0.8, or about 7 and
            // 9 after the fixed-point conversion.
            case chaseState: // 特殊状态：计算追击方向和参数
                if (this.owner != null) {
                    // 计算目标方向
                    int dy = this.owner.posY - this.posY;
                    int dx = (this.owner.posX - (this.facing * 8)) - this.posX;
                    
                    // 转换为定点数进行向量归一化. Both are scaled down by 16, which keeps the
                    // direction, so that the squares fit in an int beyond 181 px.
                    int b1 = MathUtil.toFixed(dx) >> 4;
                    int b2 = MathUtil.toFixed(dy) >> 4;
                    int length = MathUtil.fixedSqrt(MathUtil.fixedMul(b1, b1) + MathUtil.fixedMul(b2, b2));
                    
                    // 标准化方向向量
                    int speedX = MathUtil.fixedDiv(b1, length);
                    int speedY = MathUtil.fixedDiv(b2, length);
                    
                    // 计算实际移动速度（乘以追击速度）
                    this.searchRange = MathUtil.fromFixed(MathUtil.fixedMul(speedY, MathUtil.toFixed(chaseSpeed)));
                    this.damage = MathUtil.fromFixed(MathUtil.fixedMul(speedX, MathUtil.toFixed(chaseSpeed)));
                }
                // The state becomes 8 even without an owner. In that case the previous speeds are
                // kept, and the frame index is not reset the way setState(8) resets it.
                this.state = 8; // 转入追击状态
                break;
                
            case 9: // 结束状态
                // Stopping the loop makes update return early from then on.
                setVisibleSprite(false); // 停止动画循环
                setHealth(0);      // 血量归零
                break;
        }
        
        // 更新朝向
        setFacing(getFacing());
    }
}
