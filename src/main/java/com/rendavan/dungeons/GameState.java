/*
 * Keeps the whole state of one party member: base and derived combat stats, twelve equipment
 * slots, a 28-slot card store, carried weight, hunger and thirst, timed effects, and four tier
 * tracks that turn progress into stat gains and spendable points. Equipping goes through a swap
 * method that adds a card's stat entries, reach and weight, and the matching detach method takes
 * the same amounts back; when a slot is taken, the tryEquip methods first move the old card into
 * the first empty store slot. tickTimers advances cooldowns, survival, effects and buffs each
 * frame, and applyDamage and receiveHit end in the same death sequence that notifies deck and
 * renderer. writeTo saves only base values and raw contents; readFrom reads them back, loads cards
 * without derived updates and then calls recompute once, so initAttributeDefs must have run and
 * deck must be set before it.
 */
package com.rendavan.dungeons;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class GameState {
    /**
     * Shared by every member and filled by initAttributeDefs. The kind of each entry is the number
     * of points that attribute takes; spendTierPoint stops counting at it, and readFrom compares
     * saved counts against attrDefsB[1] and attrDefsC[3], so these arrays must exist before any
     * load.
     */
    static Attribute[] attrDefsA;  // category A
    static Attribute[] attrDefsB;  // category B
    static Attribute[] attrDefsC;  // category C
    static Attribute[] attrDefsD;  // category D

    /**
     * Both are zeroed at the start of each effect pass in updateSurvival. Effects add to them
     * through addPendingRegen and addPendingTotal while they update, and the sum is dealt through
     * applyDamage once the pass ends.
     */
    private int pendingRegen;       // damage collected from effects during one tick
    private int pendingRegenTotal;  // damage collected from effects during one tick

    int id;
    String name;               // display name
    Texture texture;           // display texture
    float hungerRate;          // hunger depletion rate per second
    float thirstRate;          // thirst depletion rate per second
    /**
     * The base values are the ones writeTo saves. The non-base values are rebuilt by adding each
     * equipped card's entries, so readFrom sets both to the saved base.
     */
    int baseMaxHp = 20;        // base max hp
    int maxHp = 20;            // max hp (base + cards)
    int hp = 20;               // current hp
    int baseMaxEnergy = 10;    // base max energy
    int maxEnergy = 10;        // max energy (base + cards)
    int energy = 10;           // current energy
    int baseAttack = 10;       // base attack
    int baseDefense = 5;       // base defense
    int baseMagic = 5;         // base magic
    int attack = 10;           // attack (base + cards)
    int defense = 5;           // defense (base + cards)
    int magic = 5;             // magic (base + cards)

    // Temporary buff timers
    int buffAttack = 0;
    int buffDefense = 0;
    int buffMagic = 0;
    int buffSpeed = 0;
    int buffLuck = 0;

    /**
     * scale is derived by computeScale from baseScale and the carried weight ratio: full, 75%, 50%
     * or 0. refreshScaleIfChanged tells deck when it moves.
     */
    float baseScale = 4.0F;
    float scale = 4.0F;
    int weight = 0;            // current weight in grams (carried)
    int weightBonus = 25000;   // weight bonus in grams
    /**
     * Field initializers run in order, so attack (10) and weightBonus (25000) are already set
     * here: 10 * 1000 + 25000 gives 35000 grams.
     */
    int weightCap = computeWeightCap(); // carry capacity in grams

    /**
     * Attack and defense damage ranges. updateAttackRanges rebuilds them from attack and defense,
     * recalcMoveStats then adds the body card and attackMinBonus; the defaults equal what that
     * rebuild gives for attack 10 and defense 5.
     */
    int attackMin = 2;
    int attackMax = 4;
    int defMin = 2;
    int defMax = 3;

    /**
     * Each per-slot pair remembers what the card in that slot added to reachX and reachY, so
     * detaching can subtract exactly that amount. reachX and reachY are the running totals;
     * computeDamage rolls between them and divides damage by (roll + 20) / 20.
     */
    int baseReachX = 0;
    int baseReachY = 0;
    int headReachX = 0;
    int headReachY = 0;
    int offhandReachX = 0;
    int offhandReachY = 0;
    int chestReachX = 0;
    int chestReachY = 0;
    int legsReachX = 0;
    int legsReachY = 0;
    int feetReachX = 0;
    int feetReachY = 0;
    int handReachX = 0;
    int handReachY = 0;
    int reachX = 0;
    int reachY = 0;

    /**
     * statD, statE, statF and statB cut incoming damage of types 2, 3, 4 and 5 by that many
     * percent in computeDamage. statB, statC and statA are also percent chances to block effects
     * of type 256, 512 and 1024 in isBlockedByRate. Base values are saved as single unsigned
     * bytes.
     */
    int baseStatA = 0;
    int statA = 0;
    int baseStatB = 0;
    int statB = 0;
    int baseStatC = 0;
    int statC = 0;
    int baseStatD = 0;
    int statD = 0;
    int baseStatE = 0;
    int statE = 0;
    int baseStatF = 0;
    int statF = 0;

    /**
     * Raised by 50 while the 4104 bonus effect is active and by the amount of a loaded 4104
     * effect. receiveHit takes this percent off the summed damage after both rolls.
     */
    int resistance = 0;        // percent damage reduction

    int expAccum = 0;          // experience points
    int level = 1;             // current level
    /**
     * At level 1 the first level-up needs 100; each level-up raises the requirement by 100, and
     * readFrom rebuilds it as level * 100.
     */
    int levelExp = 100;        // level experience required

    /**
     * Both are set on each level-up; cooldownTimer counts down in tickBuffs. writeTo saves the
     * flag in mask bit 0x02 and the timer only while it is above zero.
     */
    boolean pendingRefresh = false;
    int cooldownTimer = 0;

    boolean hasPendingRewards = false; // true while unspent tier points remain

    /**
     * Tier A track. tierAccumA fills toward tierThresholdA; each crossing raises tierLevelA and
     * tierGainA. addExperience moves tierGainA into tierUnspentA on a level-up, and spendTierPoint
     * turns unspent points into tierCountsA entries. Level 20 is the cap, shown by a threshold of
     * -1.
     */
    int tierLevelA = 0;
    int[] tierCountsA = {0, 0, 0, 0, 0}; // points spent per attribute
    int tierGainA = 0;         // points gained since the last level-up
    int tierUnspentA = 0;      // points ready to spend
    int tierAccumA = 0;        // progress toward the next tier level
    /**
     * Grows by 100000 per tier level, so readFrom can rebuild it as level * 100000 + 200000: after
     * level 1 it is 300000.
     */
    int tierThresholdA = 200000;

    int tierLevelB = 0;
    int[] tierCountsB = {0, 0, 0, 0, 0};
    /**
     * Set when attribute 1 of category B is completed in spendTierPoint, and rebuilt by readFrom
     * from the saved count.
     */
    boolean unlockedB = false;
    int tierGainB = 0;
    int tierUnspentB = 0;
    int tierAccumB = 0;
    int tierThresholdB = 200000;

    int extraCounter = 0;

    int tierLevelC = 0;
    int[] tierCountsC = {0, 0, 0, 0, 0};
    /**
     * Set when attribute 3 of category C is completed; while set, onDeath has a 20 percent roll to
     * ready a free slot in the deck.
     */
    boolean unlockedC = false;
    int tierGainC = 0;
    int tierUnspentC = 0;
    int tierAccumC = 0;
    /**
     * Grows by 20000 per level for the first two levels and by 10000 after: 80000, 100000, 120000,
     * 130000, 140000. readFrom rebuilds the same sequence from the saved level.
     */
    int tierThresholdC = 80000;

    int tierLevelD = 0;
    int[] tierCountsD = {0, 0, 0, 0, 0};
    int tierGainD = 0;
    int tierUnspentD = 0;
    int tierAccumD = 0;
    /**
     * Starts at 100000 and grows by 100000 per level; readFrom rebuilds it as level * 100000 +
     * 100000.
     */
    int tierThresholdD = 100000;

    // Percent modifiers (0 = unchanged, + = bonus)
    int carryFactor = 0;
    /**
     * scaledPercent turns each factor into its base: a positive factor divides, so carryFactor 25
     * gives 1000 * 100 / 125 = 800; a negative factor adds, so -25 gives 1000 + 250 = 1250.
     */
    int baseCarryLimit = 1000;
    int moveFactor = 0;
    int baseMoveSpeed = 1000;
    int dodgeFactor = 0;
    int baseDodge = 2000;

    /**
     * Used as the length in ms of actionCooldown after rollSpawn, cancelAction and startRecovery,
     * and of recoverTimer after setSlotCharge. It comes from baseMoveSpeed or baseCarryLimit
     * scaled by the body card's unusedM percent.
     */
    private int moveSpeed = 1000; // recalculated on equipment change

    /**
     * Counted down by tickTimers and tickCooldowns; canAct needs it at 0. actionKind records which
     * path set it: 0 for rolls and recovery, 1 for useButton.
     */
    long actionCooldown = 0L;  // cooldown in ms before next action, 0 = ready
    int actionKind = 0;
    int recoverTimer = 0;
    int attackBonus = 0;
    /**
     * [0] is the miss threshold and [1] the critical threshold used by rollSpawn, both percents
     * rebuilt by updateAttackThresholds from attackBonus and statusBonus.
     */
    int[] attackThresholds = {20, 95};
    int magicBonus = 0;
    /**
     * Percent chance that useButton treats a cast as failed; recalcMagicThreshold lowers it from
     * 20 by magicBonus and statusBonus.
     */
    int[] magicThresholds = {20};
    int statusBonus = 0;       // accuracy bonus from cards
    float hunger = 100.0F;
    float baseHungerRate = 0.1F;
    /**
     * Applied to the scaled base rate by updateHungerRate: pct 50 turns 0.1 into 0.15, and a total
     * below -100 stops depletion at 0.
     */
    int hungerPct = 0;         // 0 = unchanged, + = increased, - = decreased
    float thirst = 100.0F;
    float baseThirstRate = 0.075F;
    int thirstPct = 0;         // 0 = unchanged, + = increased, - = decreased

    /**
     * 0 means not armed. The first tick with an empty meter arms it with 5000 to 10000 ms; each
     * time it passes below zero it is re-armed and deals 1 to 3 damage.
     */
    long penaltyTimer = 0L;    // time until the next damage while hunger or thirst is depleted
    float baseHpRegen = 0.05F;
    int hpRegenPct = 0;        // 0 = unchanged, + = increased, - = decreased
    float hpRegen = 0.05F;     // hp regeneration rate per second
    /**
     * Regeneration is accumulated here until it exceeds 1, then the whole part goes into hp and
     * the fraction stays. The accumulator is saved, so partial progress survives a load.
     */
    float hpAccum = 0.0F;      // fractional hp accumulated
    float baseEnergyRegen = 0.1F;
    float energyRegen = 0.1F;  // energy regeneration rate per second
    float energyAccum = 0.0F;  // fractional energy accumulated

    // Equipment slots
    DungeonCard slotBody = null;
    DungeonCard slotHand = null;
    DungeonCard slotHead = null;
    DungeonCard slotOffhand = null;
    DungeonCard slotChest = null;
    DungeonCard slotLegs = null;
    DungeonCard slotFeet = null;
    DungeonCard slotBoots = null;
    DungeonCard slotAmulet = null;
    DungeonCard slotWeapon = null;
    DungeonCard slotShield = null;
    DungeonCard slotCharm = null;

    // Card storage: 4 rows x 7 columns = 28 slots
    DungeonCard[] slots = new DungeonCard[28];

    /**
     * Must be set before readFrom, which resolves buttons through deck.findEffect, and before any
     * death or scale change, which call into it.
     */
    Deck deck = null;          // parent deck
    /**
     * Copied into the markerIndex of each item that useButton spawns.
     */
    int targetIndex = -1;
    /**
     * Passed to the renderer to update this member's slot display; canStrike lets slots 0 and 1
     * strike without asking deck.
     */
    int slotIndex = -1;        // slot index in deck
    /**
     * The amount setHpPenalty last added to hp, baseMaxHp and maxHp, kept so the next call can
     * take it back out.
     */
    int hpPenalty = 0;
    /**
     * Added to both ends of the attack range after every rebuild in recalcMoveStats;
     * setAttackMinBonus swaps the old amount for a new one in place.
     */
    int attackMinBonus = 0;

    /**
     * Five spell buttons used by useButtonAt. writeTo saves each as its boxX or -1, and readFrom
     * resolves them back through deck.findEffect.
     */
    ButtonInfo[] buttons = {null, null, null, null, null};

    /**
     * Holds the active effects as raw objects. The counters below track how many of each type are
     * in it, so canAct, hasMoveTime and computeScale test countdownEffectCount without scanning
     * the list.
     */
    List effects = new ArrayList<>(); // active effects
    int buffEffectCount = 0;
    int countdownEffectCount = 0;
    int spawnerEffectCount = 0;
    int bonusItemCount = 0;
    int fortuneItemCount = 0;
    /**
     * recordDamage sets the timer to 700 ms on each hit and adds to the streak only while more
     * than 500 ms remain, so hits less than 200 ms apart stack: 5 then 3 after 100 ms gives 8,
     * while 3 after 300 ms starts over at 3.
     */
    int damageStreak = 0;      // current combo damage
    int damageTimer = 0;       // combo timer, resets damageStreak on expiry
    /**
     * Ticked from updateSurvival; tryRestart succeeds at most once per 10000 ms of ticks, which
     * cancelAction uses to space its message.
     */
    ExpiryTimer expiry = new ExpiryTimer(); // limits how often the failure message is shown

    /**
     * Walks 4 rows of 7 columns with a single running index, so i covers 0 through 27 once.
     */
    GameState() {
        for (int i = 0, row = 0; row < 4; row++) {
            for (int col = 0; col < 7; col++) {
                slots[i++] = null;
            }
        }
    }

    /**
     * Attack range is attack / 3 scaled by a factor from 0.8 to 1.0 that grows with defense and
     * caps at defense 116, and attack / 3 * 1.2 at the top. Defense range uses a quarter of that
     * attack base plus defense / 3. The 0.001 keeps float error from dropping a whole number:
     * attack 10 and defense 5 give 2 to 4 for attack and 2 to 3 for defense.
     */
    private void updateAttackRanges() {
        int def = defense;
        float ratio = def / 580.0F;
        float attackBase = attack / 3.0F;
        float factor = (ratio > 0.2F ? 0.2F : ratio) + 0.8F;
        attackMin = (int) (factor * attackBase + 0.001F);
        attackMax = (int) (attackBase * 1.2F + 0.001F);
        float defenseBase = attackBase * 0.25F + def / 3.0F;
        defMin = (int) (factor * defenseBase + 0.001F);
        defMax = (int) (defenseBase * 1.2F + 0.001F);
    }

    /**
     * Walks the card's packed entries and adds each one's value to the stat named by its type;
     * unknown types are skipped. Attack and defense changes set bits 0x0001 and 0x0002, and factor
     * masks them before refreshDerived: -1 keeps both, 0 clears them for the load path, and -4
     * clears them because swapBody rebuilds the ranges itself.
     */
    private void addCardStats(DungeonCard card, int factor) {
        int[] data = card.data.packedData;
        if (data == null) {
            return;
        }
        int changed = 0;
        int count = data.length;
        for (int i = 0; i < count; i++) {
            int type = card.data.getType(i);
            int value = card.data.getValue(i);
            switch (type) {
                case 1:  // status bonus B
                    statB += value;
                    break;
                case 2:  // status bonus D
                    statD += value;
                    break;
                case 3:  // status bonus E
                    statE += value;
                    break;
                case 4:  // status bonus F
                    statF += value;
                    break;
                case 5:  // status bonus A
                    statA += value;
                    break;
                case 6:  // status bonus C
                    statC += value;
                    break;
                case 7:  // max energy bonus
                    maxEnergy += value;
                    break;
                case 8:  // max hp bonus
                    maxHp += value;
                    break;
                case 9:  // attack bonus
                    attack += value;
                    changed |= 0x0001;
                    break;
                case 10: // defense bonus
                    defense += value;
                    changed |= 0x0002;
                    break;
                case 11: // magic bonus
                    // Raises magic by the value and max energy by twice the value, clamping energy
                    // if it drops.
                    gainMaxEnergy(value);
                    break;
                case 12: // thirst change percent
                    thirstPct += value;
                    updateThirstRate();
                    break;
                case 13: // hunger change percent
                    hungerPct += value;
                    updateHungerRate();
                    break;
                case 14: // hp regen bonus
                    hpRegenPct += value;
                    updateHpRegen();
                    break;
                case 15: // accuracy bonus
                    statusBonus += value;
                    updateAttackThresholds();
                    recalcMagicThreshold();
                    break;
                default:
                    break;
            }
        }
        changed &= factor;
        if (changed != 0) {
            refreshDerived(changed);
        }
    }

    /**
     * The percent applies to settings.maxCount with integer math, multiplying first: 2000 with
     * maxCount 50 gives 1000 progress.
     */
    private void progressTierBPercent(int percent) {
        progressTierB(percent * Game.instance.settings.maxCount / 100);
    }

    /**
     * The same base is used as the amount to shrink, so the bonus is a percent of it: 20 with
     * bonus 50 gives 10, and bonus 100 or more gives 0.
     */
    private int remainingPercent(int base, int bonus) {
        return clampedPercent(base, base, bonus);
    }

    /**
     * Raises base and current defense together, so the gain survives equipment changes, rebuilds
     * the ranges and starts the 120000 ms buffSpeed timer.
     */
    private void boostDefense(int value) {
        baseDefense += value;
        defense += value;
        recalcMoveStats();
        buffSpeed = 120000;
    }

    /**
     * Takes percent of detract off base and clamps the result to 0..100: (95, 5, 50) gives 95 - 2
     * = 93, and any result above 100 becomes 100.
     */
    private int clampedPercent(int base, int detract, int percent) {
        int result = 100;
        int value = base - detract * percent / 100;
        if (value < 0) {
            result = 0;
        } else if (value <= 100) {
            result = value;
        }
        return result;
    }

    /**
     * Raises base and current max hp together and heals to the new maximum, then starts the 120000
     * ms buffAttack timer.
     */
    private void boostMaxHp(int value) {
        baseMaxHp += value;
        maxHp += value;
        hp = maxHp;
        buffAttack = 120000;
    }

    /**
     * For zero or negative values the result grows by the value's percent of factor; for positive
     * values it shrinks to factor * 100 / (value + 100), so 40 turns 2000 into 1428.
     */
    private int scaledPercent(int factor, int value) {
        if (value <= 0) {
            return factor - value * factor / 100;
        }
        return factor * 100 / (value + 100);
    }

    /**
     * Each point of magic also gives two points of base and current max energy through
     * boostEnergy, which starts buffDefense; this method then starts buffLuck.
     */
    private void boostMagic(int value) {
        baseMagic += value;
        magic += value;
        boostEnergy(value * 2);
        buffLuck = 120000;
    }

    /**
     * Raises base and current max energy but leaves energy itself alone; it refills through
     * regeneration.
     */
    private void boostEnergy(int value) {
        baseMaxEnergy += value;
        maxEnergy += value;
        buffDefense = 120000;
    }

    /**
     * The percent applies to the base rate: base 0.05 with pct 50 gives 0.075, and anything below
     * -100 clamps to 0.
     */
    private void updateHpRegen() {
        float base = baseHpRegen;
        if ((hpRegen = base + hpRegenPct * 0.01F * base) < 0.0F) {
            hpRegen = 0.0F;
        }
    }

    /**
     * The weight cap is 1000 grams per attack point, so it is refreshed after the ranges; that
     * refresh may also change scale and notify deck.
     */
    private void boostAttack(int value) {
        baseAttack += value;
        attack += value;
        recalcMoveStats();
        refreshWeightCap();
        buffMagic = 120000;
    }

    /**
     * removeCardStats passes a negative value to undo a card's magic entry; energy is clamped so
     * it never stays above the lowered maximum.
     */
    private void gainMaxEnergy(int value) {
        magic += value;
        int newMax = maxEnergy + value * 2;
        maxEnergy = newMax;
        if (energy > newMax) {
            energy = newMax;
        }
    }

    /**
     * Energy regeneration has no percent modifier, so the rate is just the base.
     */
    private void syncEnergyRegen() {
        energyRegen = baseEnergyRegen;
    }

    private void progressTierAPercent(int percent) {
        progressTierA(percent * Game.instance.settings.maxCount / 100);
    }

    /**
     * When the timer runs out during this tick the streak resets, so the next hit starts a new
     * combo.
     */
    private void tickDamageTimer(long delta) {
        int timer = damageTimer;
        if (timer > 0 && (damageTimer = (int) (timer - delta)) <= 0) {
            damageStreak = 0;
            damageTimer = 0;
        }
    }

    private void recordDamage(int damage) {
        if (damage != 0) {
            if (damageTimer > 500) {
                damageStreak += damage;
            } else {
                damageStreak = damage;
            }
            damageTimer = 700;
        }
    }

    /**
     * The death sequence: onDeath runs first while state is still intact, then hp is clamped to 0,
     * deck frees the slot and the renderer removes the member. The return value lets
     * updateSurvival stop its tick once the member is dead.
     */
    private boolean applyDamage(int damage) {
        recordDamage(damage);
        hp -= damage;
        boolean died = false;
        if (hp <= 0) {
            onDeath();
            hp = 0;
            deck.slotFinished(this);
            Game.instance.renderer.onRemoved(this);
            died = true;
        }
        return died;
    }

    /**
     * Bit 0x0001 marks attack and bit 0x0002 defense; either rebuilds the ranges, and only an
     * attack change moves the weight cap.
     */
    private void refreshDerived(int changed) {
        if ((changed & 0x0003) != 0) {
            recalcMoveStats();
            if ((changed & 0x0001) != 0) {
                refreshWeightCap();
            }
        }
    }

    private void progressTierDPercent(int percent) {
        progressTierD(percent * Game.instance.settings.maxCount / 100);
    }

    /**
     * Each timer counts down in ms and stops at 0 instead of going negative, so a value above zero
     * always means active; writeTo relies on that to decide which timers to save.
     */
    private void tickBuffs(long delta) {
        if (cooldownTimer > 0 && (cooldownTimer -= delta) < 0) {
            cooldownTimer = 0;
        }
        if (buffAttack > 0 && (buffAttack -= delta) < 0) {
            buffAttack = 0;
        }
        if (buffDefense > 0 && (buffDefense -= delta) < 0) {
            buffDefense = 0;
        }
        if (buffMagic > 0 && (buffMagic -= delta) < 0) {
            buffMagic = 0;
        }
        if (buffSpeed > 0 && (buffSpeed -= delta) < 0) {
            buffSpeed = 0;
        }
        if (buffLuck > 0 && (buffLuck -= delta) < 0) {
            buffLuck = 0;
        }
    }

    /**
     * Gives moveSpeed the same value recalcMoveStats would, without touching the ranges:
     * baseCarryLimit 1000 with unusedM 80 gives 800, and with no body card the carry base is used
     * as is.
     */
    private void updateMoveSpeed() {
        if (slotBody != null) {
            if (slotBody.data.type == 4) {
                moveSpeed = (baseMoveSpeed * slotBody.data.unusedM / 100);
            } else {
                moveSpeed = (baseCarryLimit * slotBody.data.unusedM / 100);
            }
        } else {
            moveSpeed = baseCarryLimit;
        }
    }

    /**
     * Creates five attribute entries per category from StringTable2 texts and a number per entry.
     * Index 4 in each category is the one spendTierPoint locks until indexes 0 through 3 are full.
     */
    static void initAttributeDefs() {
        attrDefsA = new Attribute[5];
        attrDefsA[0] = new Attribute(StringTable2.attrA0Name, StringTable2.attrA0Desc, 3);
        attrDefsA[1] = new Attribute(StringTable2.attrA1Name, StringTable2.attrA1Desc, 3);
        attrDefsA[2] = new Attribute(StringTable2.attrA2Name, StringTable2.attrA2Desc, 4);
        attrDefsA[3] = new Attribute(StringTable2.attrA3Name, StringTable2.attrA3Desc, 5);
        attrDefsA[4] = new Attribute(StringTable2.attrA4Name, StringTable2.attrA4Desc, 5);

        attrDefsB = new Attribute[5];
        attrDefsB[0] = new Attribute(StringTable2.attrB0Name, StringTable2.attrB0Desc, 3);
        attrDefsB[1] = new Attribute(StringTable2.attrB1Name, StringTable2.attrB1Desc, 4);
        attrDefsB[2] = new Attribute(StringTable2.attrB2Name, StringTable2.attrB2Desc, 4);
        attrDefsB[3] = new Attribute(StringTable2.attrB3Name, StringTable2.attrB3Desc, 4);
        attrDefsB[4] = new Attribute(StringTable2.attrB4Name, StringTable2.attrB4Desc, 5);

        attrDefsC = new Attribute[5];
        attrDefsC[0] = new Attribute(StringTable2.attrC0Name, StringTable2.attrC0Desc, 3);
        attrDefsC[1] = new Attribute(StringTable2.attrC1Name, StringTable2.attrC1Desc, 3);
        attrDefsC[2] = new Attribute(StringTable2.attrC2Name, StringTable2.attrC2Desc, 4);
        attrDefsC[3] = new Attribute(StringTable2.attrC3Name, StringTable2.attrC3Desc, 5);
        attrDefsC[4] = new Attribute(StringTable2.attrC4Name, StringTable2.attrC4Desc, 5);

        attrDefsD = new Attribute[5];
        attrDefsD[0] = new Attribute(StringTable2.attrD0Name, StringTable2.attrD0Desc, 3);
        attrDefsD[1] = new Attribute(StringTable2.attrD1Name, StringTable2.attrD1Desc, 3);
        attrDefsD[2] = new Attribute(StringTable2.attrD2Name, StringTable2.attrD2Desc, 4);
        attrDefsD[3] = new Attribute(StringTable2.attrD3Name, StringTable2.attrD3Desc, 5);
        attrDefsD[4] = new Attribute(StringTable2.attrD4Name, StringTable2.attrD4Desc, 5);
    }

    /**
     * Factor -1 keeps the attack and defense bits, so removing those entries rebuilds the ranges
     * and weight cap.
     */
    private void removeCardEffects(DungeonCard card) {
        removeCardStats(card, -1);
    }

    /**
     * Mirrors addCardStats with subtraction. Max hp and max energy reductions also clamp current
     * hp and energy, so a member never holds more than the lowered maximum.
     */
    private void removeCardStats(DungeonCard card, int factor) {
        int[] data = card.data.packedData;
        if (data == null) {
            return;
        }
        int changed = 0;
        int count = data.length;
        for (int i = 0; i < count; i++) {
            int type = card.data.getType(i);
            int value = card.data.getValue(i);
            switch (type) {
                case 1:  // status bonus B
                    statB -= value;
                    break;
                case 2:  // status bonus D
                    statD -= value;
                    break;
                case 3:  // status bonus E
                    statE -= value;
                    break;
                case 4:  // status bonus F
                    statF -= value;
                    break;
                case 5:  // status bonus A
                    statA -= value;
                    break;
                case 6:  // status bonus C
                    statC -= value;
                    break;
                case 7: { // max energy bonus
                    int newMax = maxEnergy - value;
                    maxEnergy = newMax;
                    if (energy > newMax) {
                        energy = newMax;
                    }
                    break;
                }
                case 8: { // max hp bonus
                    int newMax = maxHp - value;
                    maxHp = newMax;
                    if (hp > newMax) {
                        hp = newMax;
                    }
                    break;
                }
                case 9:  // attack bonus
                    attack -= value;
                    changed |= 0x0001;
                    break;
                case 10: // defense bonus
                    defense -= value;
                    changed |= 0x0002;
                    break;
                case 11: // magic bonus
                    gainMaxEnergy(-value);
                    break;
                case 12: // thirst change percent
                    thirstPct -= value;
                    updateThirstRate();
                    break;
                case 13: // hunger change percent
                    hungerPct -= value;
                    updateHungerRate();
                    break;
                case 14: // hp regen bonus
                    hpRegenPct -= value;
                    updateHpRegen();
                    break;
                case 15: // accuracy bonus
                    statusBonus -= value;
                    updateAttackThresholds();
                    recalcMagicThreshold();
                    break;
                default:
                    break;
            }
        }
        changed &= factor;
        if (changed != 0) {
            refreshDerived(changed);
        }
    }

    /**
     * One survival tick, with delta in ms converted to seconds: a hunger rate of 0.1 per second
     * over 1000 ms lowers hunger by 0.1.
     */
    private void updateSurvival(long delta) {
        float dt = delta / 1000.0F;
        float hungerBefore = hunger;
        float thirstBefore = thirst;

        hunger = hungerBefore - hungerRate * dt;
        thirst = thirstBefore - thirstRate * dt;

        // The warning shows only on the tick that crosses 10, not on every tick below it.
        if (hunger < 10.0F && hungerBefore >= 10.0F) {
            Game.instance.showMessage(IoUtils.format(StringTable2.hungerWarning, name), 10000, 0.95F, 0.95F, 0.95F);
        }
        if (thirst < 10.0F && thirstBefore >= 10.0F) {
            Game.instance.showMessage(IoUtils.format(StringTable2.thirstWarning, name), 10000, 0.95F, 0.95F, 0.95F);
        }
        // Regeneration stops while either meter is empty. The float is added to the int hp through
        // compound assignment, so hp gains the whole part: an accumulator of 1.02 adds 1 and keeps
        // 0.02.
        if (hp < maxHp && hunger > 0.0F && thirst > 0.0F) {
            hpAccum += (hpRegen * dt);
            if (hpAccum > 1.0F) {
                hp += hpAccum;
                if (hp > maxHp) {
                    hp = maxHp;
                }
                hpAccum -= (int) hpAccum;
            }
        }
        if (energy < maxEnergy) {
            energyAccum += (energyRegen * dt);
            if (energyAccum > 1.0F) {
                energy += energyAccum;
                if (energy > maxEnergy) {
                    energy = maxEnergy;
                }
                energyAccum -= (int) energyAccum;
            }
        }

        // Meters are clamped after the regeneration check, so the tick that empties a meter still
        // blocks regeneration.
        if (hunger < 0.0F || thirst < 0.0F) {
            if (hunger < 0.0F) {
                hunger = 0.0F;
            }
            if (thirst < 0.0F) {
                thirst = 0.0F;
            }
            if (penaltyTimer > 0L) {
                penaltyTimer -= delta;
                if (penaltyTimer < 0L) {
                    // The new delay is added to the overshoot instead of replacing it, so ticks
                    // longer than the timer do not lose time.
                    penaltyTimer += MathUtil.randomIntInRange(5000, 10000);
                    // A fatal penalty hit ends the tick before the expiry timer and effect pass
                    // run.
                    if (applyDamage(MathUtil.randomIntInRange(1, 3))) {
                        return;
                    }
                }
            } else {
                penaltyTimer = MathUtil.randomIntInRange(5000, 10000);
            }
        }
        expiry.tick(delta);

        // Effects with a positive value get one update and then lose delta ms; one that runs out
        // gets onAttach called and is removed, and the index stays put so the next effect is not
        // skipped. Effects already at 0 or less are kept but not updated.
        pendingRegen = 0;
        pendingRegenTotal = 0;
        int count = effects.size();
        int i = 0;
        while (i < count) {
            RetryPolicy effect = (RetryPolicy) effects.get(i);
            if (effect.value > 0) {
                effect.onUpdate(this, delta);
                if ((effect.value = (int) (effect.value - delta)) <= 0) {
                    effect.onAttach(this);
                    effects.remove(i);
                    count--;
                    continue;
                }
            }
            i++;
        }
        // Damage collected through both pending fields is dealt as one hit, so it counts once
        // toward the damage streak.
        pendingRegenTotal += pendingRegen;
        if (pendingRegenTotal > 0) {
            applyDamage(pendingRegenTotal);
        }
    }

    /**
     * Raises the base rate itself, so the gain stacks under the percent modifiers: 50 turns 0.05
     * into 0.075 before updateHpRegen applies hpRegenPct.
     */
    private void boostBaseHpRegen(int percent) {
        float base = baseHpRegen;
        baseHpRegen = base + percent * base / 100.0F;
        updateHpRegen();
    }

    /**
     * Same raise for energy: 50 turns 0.1 into 0.15.
     */
    private void boostBaseEnergyRegen(int percent) {
        float base = baseEnergyRegen;
        baseEnergyRegen = base + percent * base / 100.0F;
        syncEnergyRegen();
    }

    /**
     * The take methods return null for an empty slot and otherwise detach the card with its weight
     * removed.
     */
    DungeonCard takeHead() {
        if (slotHead != null) {
            return removeHead();
        }
        return null;
    }

    /**
     * The full per-frame update. Cooldown and recovery end with a renderer call each; survival
     * runs only while hp is above 0, so a dead member's meters and effects stay frozen while its
     * buff timers still run down.
     */
    void tickTimers(long delta) {
        if (actionCooldown > 0L && (actionCooldown -= delta) <= 0L) {
            actionCooldown = 0L;
            Game.instance.renderer.stopSlotCharge(slotIndex);
        }
        if (recoverTimer > 0 && (recoverTimer -= delta) <= 0) {
            recoverTimer = 0;
            Game.instance.renderer.stopSlotRecover(slotIndex);
        }
        tickDamageTimer(delta);
        if (hp > 0) {
            updateSurvival(delta);
        }
        tickBuffs(delta);
    }

    void addStatA(int value) {
        baseStatA += value;
        statA += value;
    }

    DungeonCard takeHand() {
        if (slotHand != null) {
            return removeHand();
        }
        return null;
    }

    /**
     * The same first steps as tickTimers without survival, effects or buff timers.
     */
    void tickCooldowns(long delta) {
        if (actionCooldown > 0L && (actionCooldown -= delta) <= 0L) {
            actionCooldown = 0L;
            Game.instance.renderer.stopSlotCharge(slotIndex);
        }
        if (recoverTimer > 0 && (recoverTimer -= delta) <= 0) {
            recoverTimer = 0;
            Game.instance.renderer.stopSlotRecover(slotIndex);
        }
        tickDamageTimer(delta);
    }

    /**
     * Ends the action cooldown and the recovery at once, as tickTimers does when they run out.
     */
    void stop() {
        // Both renderer calls are made even when the timers were already 0.
        actionCooldown = 0L;
        Game.instance.renderer.stopSlotCharge(slotIndex);
        recoverTimer = 0;
        Game.instance.renderer.stopSlotRecover(slotIndex);
    }

    /**
     * Called by effects during the effect pass of updateSurvival; the total is reset at the start
     * of that pass, so calls made at other times are dropped when the next pass starts.
     */
    void addPendingTotal(int value) {
        pendingRegenTotal += value;
    }

    void addStatB(int value) {
        baseStatB += value;
        statB += value;
    }

    DungeonCard takeAmulet() {
        if (slotAmulet != null) {
            return removeAmulet();
        }
        return null;
    }

    /**
     * Uses a card on this member and returns a code: -1 when dead, for unknown types or when
     * refused; 0 when nothing is applied here; 1 for types 9 and 21; 2 for consumables with
     * holder.value set; and 10 for type 33 variant 2.
     */
    int applyCard(DungeonCard card, IntHolder holder) {
        if (hp <= 0) {
            return -1;
        }
        switch (card.data.type) {
            case 9:
                // Heals by unusedH up to maxHp and restores thirst by unusedI.
                hp += card.data.unusedH;
                if (hp > maxHp) {
                    hp = maxHp;
                }
                restoreThirst(card.data.unusedI);
                return 1;
            case 11:
                // A type 11 card is a stack: each use eats one and holder.value gets -300; an
                // empty stack returns 0 and nothing happens.
                if (card.stacks > 0) {
                    eatFood(card.data.unusedI, card.data.unusedH);
                    card.stacks--;
                    holder.value = -300;
                    return 2;
                }
                return 0;
            case 13:
                eatFood(card.data.unusedI, card.data.unusedH);
                holder.value = Game.instance.cardCode(card);
                return 2;
            case 14:
                if (card.data.variant == 1) {
                    // Heals unusedH plus a percent of maxHp rolled within 5 of unusedI: maxHp 100
                    // and unusedI 20 add 15 to 25 hp. A negative roll adds nothing extra.
                    int amount = maxHp * MathUtil.randomIntInRange(card.data.unusedI - 5, card.data.unusedI + 5) / 100;
                    if (amount < 0) {
                        amount = 0;
                    }
                    hp += card.data.unusedH + amount;
                    if (hp > maxHp) {
                        hp = maxHp;
                    }
                } else if (card.data.variant == 2) {
                    removeBuffEffects();
                } else if (card.data.variant == 3) {
                    int amount = maxEnergy * MathUtil.randomIntInRange(card.data.unusedI - 5, card.data.unusedI + 5) / 100;
                    if (amount < 0) {
                        amount = 0;
                    }
                    energy += card.data.unusedH + amount;
                    if (energy > maxEnergy) {
                        energy = maxEnergy;
                    }
                } else if (card.data.variant == 4) {
                    removeCountdownEffects();
                } else if (card.data.variant == 5) {
                    removeSpawnerEffects();
                } else if (card.data.variant == 6) {
                    // unusedH counts seconds here; multiplying by 1000 gives the effect duration
                    // in ms.
                    addBonusItem(card.data.unusedH * 1000);
                } else if (card.data.variant == 7) {
                    addFortune(card.data.unusedH * 1000);
                }
                holder.value = Game.instance.cardCode(card);
                Game.instance.applyZoom(Game.instance.soundCharge);
                Game.instance.renderer.refresh();
                return 2;
            case 16:
                Game.instance.renderer.onRelicPicked(card);
                return 0;
            case 17:
                // The item is announced only the first time. itemNames is indexed from variant -
                // 1, so variant starts at 1.
                if (deck.findEffect(card.data.variant) == null) {
                    deck.getEffect(card.data.variant);
                    deck.paused = true;
                    Game.instance.renderer.showTimedMessage(LocalizedStrings.itemNames[card.data.variant - 1], 5000);
                    Game.instance.applyZoom(Game.instance.soundOk);
                }
                Game.instance.renderer.onItemGiven(card);
                return 0;
            case 24:
                Game.instance.renderer.onHintShown(card);
                return 0;
            case 21:
                if (card.data.variant == 1) {
                    boostAttack(10);
                    Game.instance.applyZoom(Game.instance.soundOk);
                    String msg = IoUtils.format(StringTable2.attackIncreased, name);
                    Game.instance.showMessage(msg, 10000, 0.95F, 0.95F, 0.95F);
                    Game.instance.showToast(msg);
                } else if (card.data.variant == 2) {
                    boostMaxHp(20);
                    Game.instance.applyZoom(Game.instance.soundOk);
                    String msg = IoUtils.format(StringTable2.maxHpIncreased, name);
                    Game.instance.showMessage(msg, 10000, 0.95F, 0.95F, 0.95F);
                    Game.instance.showToast(msg);
                } else if (card.data.variant == 3) {
                    // Only a member with id 3 can use this variant; others get an error toast and
                    // sound and the card is refused with -1.
                    if (!isSpellcaster()) {
                        Game.instance.showToast(IoUtils.format(StringTable2.cannotUseItem, name));
                        Game.instance.applyZoom(Game.instance.soundError);
                        return -1;
                    }
                    String msg = IoUtils.format(StringTable2.skillPointsGained, name);
                    Game.instance.showMessage(msg, 10000, 0.95F, 0.95F, 0.95F);
                    Game.instance.showToast(msg);
                    Game.instance.applyZoom(Game.instance.soundOk);
                    // 500000 progress can cross several thresholds: from level 0 it reaches level
                    // 2 with 200000 left toward the 300000 needed next.
                    progressTierD(500000);
                }
                return 1;
            case 33:
                if (card.data.variant == 2) {
                    Game.instance.applyZoom(Game.instance.soundRare);
                    return 10;
                }
                return 0;
            default:
                break;
        }
        return -1;
    }

    /**
     * The spell failure chance drops by this many percent of its base 20, so 50 gives 10.
     */
    void addMagicBonus(int value) {
        magicBonus += value;
        recalcMagicThreshold();
    }

    DungeonCard takeLegs() {
        if (slotLegs != null) {
            return removeLegs();
        }
        return null;
    }

    /**
     * Each tier B level gives 2 defense and every second level 1 attack. The while loop lets one
     * large amount cross several levels, each raising the threshold by 100000. Level 20 zeroes the
     * progress, sets the threshold to -1 and returns before the message, and later calls return at
     * once.
     */
    void progressTierB(int amount) {
        if (tierLevelB >= 20) {
            return;
        }
        tierAccumB += amount;
        while (tierAccumB >= tierThresholdB) {
            tierGainB++;
            tierLevelB++;
            boostDefense(2);
            if (tierLevelB % 2 == 0) {
                boostAttack(1);
            }
            if (tierLevelB == 20) {
                tierAccumB = 0;
                tierThresholdB = -1;
                return;
            }
            tierAccumB -= tierThresholdB;
            tierThresholdB += 100000;
            Game.instance.showMessage(IoUtils.format(StringTable2.defenseIncreased, name), 10000, 0.95F, 0.95F, 0.95F);
        }
    }

    /**
     * The equip methods call their swap with consume true, so stats, weight and scale update at
     * once; the load methods use false and leave the updates to readFrom.
     */
    DungeonCard equipChest(DungeonCard card) {
        return swapChest(card, true);
    }

    /**
     * baseDodge is the cooldown useButton sets after a cast: dodgeFactor 40 gives 2000 * 100 / 140
     * = 1428 ms.
     */
    void updateBaseDodge() {
        baseDodge = scaledPercent(2000, dodgeFactor);
    }

    DungeonCard takeWeapon() {
        if (slotWeapon != null) {
            return removeWeapon();
        }
        return null;
    }

    /**
     * Adds the card's count and limit to the reach totals and records them, so detachChest removes
     * exactly those amounts. The previous chest's reach is not taken out here; tryEquipChest
     * detaches it first. With consume false no weight is added; loadChest adds it.
     */
    DungeonCard swapChest(DungeonCard card, boolean consume) {
        DungeonCard old = slotChest;
        slotChest = card;
        int k = card.data.count;
        int l = card.data.limit;
        reachX += k;
        reachY += l;
        chestReachX = k;
        chestReachY = l;
        if (consume) {
            adjustWeight(card.getValue());
        }
        return old;
    }

    void addDodgeFactor(int value) {
        dodgeFactor += value;
        updateBaseDodge();
    }

    DungeonCard equipHead(DungeonCard card) {
        return swapHead(card, true);
    }

    /**
     * The failure chance starts at 20 percent and drops by magicBonus plus statusBonus percent of
     * that: a total of 25 gives 20 - 5 = 15.
     */
    void recalcMagicThreshold() {
        magicThresholds[0] = remainingPercent(20, magicBonus + statusBonus);
    }

    /**
     * Same reach bookkeeping as swapChest, for the head slot.
     */
    DungeonCard swapHead(DungeonCard card, boolean consume) {
        DungeonCard old = slotHead;
        slotHead = card;
        int k = card.data.count;
        int l = card.data.limit;
        reachX += k;
        reachY += l;
        headReachX = k;
        headReachY = l;
        if (consume) {
            adjustWeight(card.getValue());
        }
        return old;
    }

    /**
     * Rebuilds ranges from stats, then adds the body card's count and limit. They go to the
     * defense range when type is 4 and to the attack range otherwise. unusedM is a percent of
     * the base speed: 1000 with 80 gives 800. attackMinBonus is added last to both attack ends.
     */
    void recalcMoveStats() {
        updateAttackRanges();
        DungeonCard body = slotBody;
        if (body != null) {
            PackedTile data = body.data;
            if (data.type == 4) {
                defMin += data.count;
                defMax += data.limit;
                moveSpeed = baseMoveSpeed * data.unusedM / 100;
            } else {
                attackMin += data.count;
                attackMax += data.limit;
                moveSpeed = baseCarryLimit * data.unusedM / 100;
            }
        } else {
            moveSpeed = baseCarryLimit;
        }
        // Added after the rebuild because updateAttackRanges overwrites attackMin and attackMax.
        int bonus = attackMinBonus;
        attackMin += bonus;
        attackMax += bonus;
    }

    DungeonCard equipHand(DungeonCard card) {
        return swapHand(card, true);
    }

    /**
     * The base rate is scaled by settings.armorMultiplier before the percent applies; a negative result
     * clamps to 0.
     */
    void updateThirstRate() {
        // With multiplier 1, base 0.075 and thirstPct -20 give 0.06.
        float base = baseThirstRate * Game.instance.settings.armorMultiplier;
        if ((thirstRate = base + thirstPct * 0.01F * base) < 0.0F) {
            thirstRate = 0.0F;
        }
    }

    /**
     * writeTo saves this as a short and readFrom loads the texture back from it, so the index must
     * fit in 16 bits.
     */
    int getTypeId() {
        return texture.index;
    }

    /**
     * What a hand card does depends on its type: type 18 joins Game's lit torch list, type 25
     * increments a Game counter, and type 2 adds reach and its stat entries. detachHand undoes
     * each of these for the same type. Unlike the other load methods, this one also adds the
     * weight on the load path.
     */
    DungeonCard swapHand(DungeonCard card, boolean consume) {
        DungeonCard old = slotHand;
        slotHand = card;

        switch (card.data.type) {
            case 18:
                Game.instance.litTorches.add(card);
                break;
            case 25:
                Game.instance.incrementCounter();
                break;
            case 2: {
                int k = card.data.count;
                handReachX = k;
                handReachY = card.data.limit;
                reachX += k;
                reachY += k;
                if (consume) {
                    addCardStats(card, -1);
                } else {
                    addCardStats(card, 0);
                }
                break;
            }
            default:
                break;
        }
        if (consume) {
            adjustWeight(card.getValue());
        } else {
            addWeight(card.getValue());
        }
        return old;
    }

    DungeonCard takeBody() {
        if (slotBody != null) {
            return removeBody();
        }
        return null;
    }

    DungeonCard equipAmulet(DungeonCard card) {
        return swapAmulet(card, true);
    }

    DungeonCard takeBoots() {
        if (slotBoots != null) {
            return removeBoots();
        }
        return null;
    }

    /**
     * Each tier A level gives 2 attack, raising the weight cap, and every second level 1 defense.
     * Example: 250000 at level 0 crosses 200000 once, leaving 50000 toward the new threshold of
     * 300000.
     */
    void progressTierA(int amount) {
        if (tierLevelA >= 20) {
            return;
        }
        tierAccumA += amount;
        while (tierAccumA >= tierThresholdA) {
            tierGainA++;
            tierLevelA++;
            boostAttack(2);
            if (tierLevelA % 2 == 0) {
                boostDefense(1);
            }
            if (tierLevelA == 20) {
                tierAccumA = 0;
                tierThresholdA = -1;
                return;
            }
            tierAccumA -= tierThresholdA;
            tierThresholdA += 100000;
            Game.instance.showMessage(IoUtils.format(StringTable2.attackIncreased, name), 10000, 0.95F, 0.95F, 0.95F);
        }
    }

    /**
     * With consume, all stat entries apply at once and factor -1 lets attack and defense entries
     * rebuild the ranges; on the load path factor 0 defers that to recompute.
     */
    DungeonCard swapAmulet(DungeonCard card, boolean consume) {
        DungeonCard old = slotAmulet;
        slotAmulet = card;
        if (consume) {
            addCardStats(card, -1);
            adjustWeight(card.getValue());
        } else {
            addCardStats(card, 0);
            addWeight(card.getValue());
        }
        return old;
    }

    /**
     * Copies a record into one taken from the particle system pool and raises its four range ends
     * by 5 percent per tier D level, with integer math: level 4 turns 20 into 20 + 4 * 20 / 20 =
     * 24, and level 20 doubles them.
     */
    SpawnRecord scaleRecord(SpawnRecord source) {
        SpawnRecord rec = Game.instance.particleSystem.acquire();
        rec.type = source.type;
        int bonus = tierLevelD;
        int min = source.x;
        rec.x = min + bonus * min / 20;
        int max = source.y;
        rec.y = max + bonus * max / 20;
        rec.subtype = source.subtype;
        int min2 = source.subX;
        rec.subX = min2 + bonus * min2 / 20;
        int max2 = source.subY;
        rec.subY = max2 + bonus * max2 / 20;
        rec.count = source.count;
        rec.value = source.value;
        return rec;
    }

    DungeonCard equipLegs(DungeonCard card) {
        return swapLegs(card, true);
    }

    // Splits one piece off a stack held in the hand
    DungeonCard takeAmmo(int slot) {
        // Only slot 4 with a type 27 stack in hand yields a piece; anything else returns null.
        DungeonCard hand = slotHand;
        if (hand != null && slot == 4 && hand.data.type == 27) {
            short quantity = hand.multiplier;
            // With more than one piece the held stack shrinks by one and a copy is returned; the
            // last piece empties the hand directly without going through detachHand. Either way
            // the returned card's weight is taken off.
            if (quantity > 1) {
                hand.multiplier = (short) (quantity - 1);
                hand = new DungeonCard();
                slotHand.copyTo(hand);
            } else {
                slotHand = null;
            }
            adjustWeight(-hand.getValue());
            return hand;
        }
        return null;
    }

    /**
     * Same reach bookkeeping as swapChest, for the legs slot.
     */
    DungeonCard swapLegs(DungeonCard card, boolean consume) {
        DungeonCard old = slotLegs;
        slotLegs = card;
        int k = card.data.count;
        int l = card.data.limit;
        reachX += k;
        reachY += l;
        legsReachX = k;
        legsReachY = l;
        if (consume) {
            adjustWeight(card.getValue());
        }
        return old;
    }

    /**
     * moveFactor 25 gives 800 and -25 gives 1250; see scaledPercent.
     */
    void recalcBaseMoveSpeed() {
        baseMoveSpeed = scaledPercent(1000, moveFactor);
    }

    /**
     * Returns the body card's variant, or 0 when no body card is equipped.
     */
    int getBodySubtype() {
        DungeonCard body = slotBody;
        if (body != null) {
            return body.data.variant;
        }
        return 0;
    }

    /**
     * Each tier C level gives 2 magic on odd levels and 3 on even levels, each also adding twice
     * that to max energy.
     */
    void progressTierC(int amount) {
        if (tierLevelC >= 20) {
            return;
        }
        tierAccumC += amount;
        while (tierAccumC >= tierThresholdC) {
            tierGainC++;
            tierLevelC++;
            if (tierLevelC % 2 == 0) {
                boostMagic(3);
            } else {
                boostMagic(2);
            }
            if (tierLevelC == 20) {
                tierAccumC = 0;
                tierThresholdC = -1;
                return;
            }
            tierAccumC -= tierThresholdC;
            if (tierLevelC > 2) {
                tierThresholdC += 10000;
            } else {
                tierThresholdC += 20000;
            }
            Game.instance.showMessage(IoUtils.format(StringTable2.magicIncreased, name), 10000, 0.95F, 0.95F, 0.95F);
        }
    }

    /**
     * moveSpeed is refreshed at once so the next action cooldown uses the new base.
     */
    void addMoveFactor(int value) {
        moveFactor += value;
        recalcBaseMoveSpeed();
        updateMoveSpeed();
    }

    /**
     * Shows one decimal in kilograms, truncated: weight 12345 and cap 35000 give 12.3 / 35 Kg.
     */
    String formatWeight() {
        int wKg = weight / 1000;
        int wHund = weight % 1000 / 100;
        return IoUtils.format("%d.%d / %d Kg", wKg, wHund, weightCap / 1000);
    }

    /**
     * Changes weight without refreshing scale, for load paths that finish with recompute.
     */
    void addWeight(int value) {
        weight += value;
    }

    /**
     * Called by effects during the effect pass of updateSurvival; see pendingRegen.
     */
    void addPendingRegen(int value) {
        pendingRegen += value;
    }

    /**
     * deck is told only when scale actually changes, so repeated refreshes at the same ratio cost
     * nothing beyond computeScale.
     */
    void refreshScaleIfChanged() {
        float newScale = computeScale();
        if (newScale != scale) {
            scale = newScale;
            deck.recalcStats();
        }
    }

    /**
     * Removes cards matching both type and mode, lowest index first, and returns how many went.
     * The check follows the increment, so a maxCount of 0 or less removes every match.
     */
    int removeCardsOfType(int type, int itemId, int maxCount) {
        int removed = 0;
        for (int i = 0; i < 28; i++) {
            DungeonCard item = slots[i];
            if (item == null || item.data.type != type || item.mode != itemId) {
                continue;
            }
            adjustWeight(-item.getValue());
            slots[i].dispose();
            slots[i] = null;
            removed++;
            if (removed == maxCount) {
                return removed;
            }
        }
        return removed;
    }

    /**
     * Same level steps as progressTierC, but the threshold grows by 100000 per level.
     */
    void progressTierD(int amount) {
        if (tierLevelD >= 20) {
            return;
        }
        tierAccumD += amount;
        while (tierAccumD >= tierThresholdD) {
            tierGainD++;
            tierLevelD++;
            if (tierLevelD % 2 == 0) {
                boostMagic(3);
            } else {
                boostMagic(2);
            }
            if (tierLevelD == 20) {
                tierAccumD = 0;
                tierThresholdD = -1;
                return;
            }
            tierAccumD -= tierThresholdD;
            tierThresholdD += 100000;
            Game.instance.showMessage(IoUtils.format(StringTable2.magicIncreased, name), 10000, 0.95F, 0.95F, 0.95F);
        }
    }

    DungeonCard equipBoots(DungeonCard card) {
        return swapBoots(card, true);
    }

    /**
     * Slots 0 and 1 can always strike; other slots ask deck.
     */
    boolean canStrike() {
        return slotIndex < 2 || deck.canFire();
    }

    /**
     * Same stat and weight handling as swapAmulet, for the boots slot.
     */
    DungeonCard swapBoots(DungeonCard card, boolean consume) {
        DungeonCard old = slotBoots;
        slotBoots = card;
        if (consume) {
            addCardStats(card, -1);
            adjustWeight(card.getValue());
        } else {
            addCardStats(card, 0);
            addWeight(card.getValue());
        }
        return old;
    }

    /**
     * True while alive with no countdown effect; unlike canAct, it ignores actionCooldown.
     */
    boolean hasMoveTime() {
        return hp > 0 && countdownEffectCount == 0;
    }

    /**
     * Rolls base damage, cuts it by the matching stat percent for types 2 to 5, then scales by 20
     * / (reach roll + 20) and settings.baseSpeed. Example: roll 10, type 2 with statD 30 gives 7;
     * a reach roll of 20 halves it to 3.5, which rounds to 4 at baseSpeed 1. A reach roll of 0
     * leaves it whole, and negative results become 0.
     */
    int computeDamage(int type, int minRoll, int maxRoll) {
        int roll = MathUtil.randomIntInRange(minRoll, maxRoll);
        if (type == 2) {
            roll -= statD * roll / 100;
        } else if (type == 3) {
            roll -= statE * roll / 100;
        } else if (type == 4) {
            roll -= statF * roll / 100;
        } else if (type == 5) {
            roll -= statB * roll / 100;
        }
        int result = Math.round(roll * (20.0F / (MathUtil.randomIntInRange(reachX, reachY) + 20.0F)) * Game.instance.settings.baseSpeed);
        if (result > 0) {
            return result;
        }
        return 0;
    }

    DungeonCard equipBody(DungeonCard card) {
        return swapBody(card, true);
    }

    /**
     * Same shape as updateThirstRate, but the base is scaled by settings.healthMultiplier.
     */
    void updateHungerRate() {
        float base = baseHungerRate * Game.instance.settings.healthMultiplier;
        if ((hungerRate = base + hungerPct * 0.01F * base) < 0.0F) {
            hungerRate = 0.0F;
        }
    }

    /**
     * Only the id 3 member counts; applyCard checks this for the type 21 variant 3 card.
     */
    boolean isSpellcaster() {
        return id == 3;
    }

    /**
     * Any countdown effect makes the scale 0. Otherwise the weight ratio picks it: up to 0.7 gives
     * baseScale, up to 0.9 gives 75%, below 1 gives half, and at or over the cap 0. With cap 35000
     * and weight 30000 the ratio is 0.857, giving 3.0 from 4.0.
     */
    float computeScale() {
        float result = 0.0F;
        if (countdownEffectCount == 0) {
            float ratio = (float) weight / weightCap;
            if (ratio > 0.7F) {
                if (ratio > 0.9F) {
                    if (ratio >= 1.0F) {
                        return result;
                    }
                    result = baseScale * 0.5F;
                } else {
                    result = baseScale * 0.75F;
                }
            } else {
                result = baseScale;
            }
        }
        return result;
    }

    /**
     * With consume, a null card is accepted and only the ranges are rebuilt. Factor -4 masks out
     * the attack and defense bits because recalcMoveStats runs right after. The load path adds
     * stats and weight with no rebuild.
     */
    DungeonCard swapBody(DungeonCard card, boolean consume) {
        DungeonCard old = slotBody;
        slotBody = card;
        if (consume) {
            if (card != null) {
                addCardStats(card, -4);
                adjustWeight(card.getValue());
            }
            recalcMoveStats();
        } else {
            addCardStats(card, 0);
            addWeight(card.getValue());
        }
        return old;
    }

    /**
     * Unlike applyDamage, skips onDeath's bonus-effect removal and revive roll; only countdown
     * effects are cleared before deck and renderer are told.
     */
    void die() {
        hp = 0;
        if (countdownEffectCount > 0) {
            removeCountdownEffects();
        }
        deck.slotFinished(this);
        Game.instance.renderer.onRemoved(this);
    }

    /**
     * 1000 grams per current attack point plus weightBonus, so card attack entries count toward
     * capacity.
     */
    int computeWeightCap() {
        return attack * 1000 + weightBonus;
    }

    DungeonCard removeWeapon() {
        return detachWeapon(true);
    }

    /**
     * Use this once a member is in play: it refreshes scale and may notify deck. addWeight is for
     * load paths.
     */
    void adjustWeight(int value) {
        weight += value;
        refreshScaleIfChanged();
    }

    /**
     * Reads fields in exactly the order writeTo writes them; any change to one must be made to the
     * other.
     */
    void readFrom(DataInputStream in) throws IOException {
        this.id = in.readInt();
        short typeId = in.readShort();
        this.name = IoUtils.readUtf8String(in);
        this.texture = Game.instance.loadTexture(typeId);
        this.level = in.readInt();
        this.expAccum = in.readInt();
        // Current values start equal to the saved base values because equipment loaded below adds
        // its own bonuses back.
        this.maxHp = this.baseMaxHp = in.readInt();
        this.hp = in.readInt();
        this.maxEnergy = this.baseMaxEnergy = in.readInt();
        this.energy = in.readInt();
        this.attack = this.baseAttack = in.readInt();
        this.defense = this.baseDefense = in.readInt();
        this.magic = this.baseMagic = in.readInt();
        this.baseReachX = in.readInt();
        this.baseReachY = in.readInt();
        this.reachX = baseReachX;
        this.reachY = baseReachY;
        // Stats are stored as single unsigned bytes, so base values run 0 to 255.
        statA = baseStatA = in.readUnsignedByte();
        statB = baseStatB = in.readUnsignedByte();
        statC = baseStatC = in.readUnsignedByte();
        statD = baseStatD = in.readUnsignedByte();
        statE = baseStatE = in.readUnsignedByte();
        statF = baseStatF = in.readUnsignedByte();
        this.hunger = in.readFloat();
        // The setters rebuild the depletion rates with the current settings multipliers.
        setBaseHungerRate(in.readFloat());
        this.thirst = in.readFloat();
        setBaseThirstRate(in.readFloat());
        this.baseHpRegen = in.readFloat();
        this.hpAccum = in.readFloat();
        this.baseEnergyRegen = in.readFloat();
        this.energyAccum = in.readFloat();

        tierLevelA = in.readInt();
        for (int i = 0; i < tierCountsA.length; i++) {
            tierCountsA[i] = in.readInt();
        }
        tierGainA = in.readInt();
        tierUnspentA = in.readInt();
        tierAccumA = in.readInt();
        // Thresholds are not saved; they are rebuilt from the level with the same formula
        // progressTierA uses, and level 20 gets -1.
        if (tierLevelA < 20) {
            tierThresholdA = tierLevelA * 100000 + 200000;
        } else {
            tierThresholdA = -1;
        }

        tierLevelB = in.readInt();
        for (int i = 0; i < tierCountsB.length; i++) {
            tierCountsB[i] = in.readInt();
        }
        tierGainB = in.readInt();
        tierUnspentB = in.readInt();
        tierAccumB = in.readInt();
        if (tierLevelB < 20) {
            tierThresholdB = tierLevelB * 100000 + 200000;
        } else {
            tierThresholdB = -1;
        }
        // The unlock flags are not saved; they are rebuilt from whether the unlocking attribute is
        // full.
        if (tierCountsB[1] == attrDefsB[1].kind) {
            unlockedB = true;
        }

        tierLevelC = in.readInt();
        for (int i = 0; i < tierCountsC.length; i++) {
            tierCountsC[i] = in.readInt();
        }
        tierGainC = in.readInt();
        tierUnspentC = in.readInt();
        tierAccumC = in.readInt();
        if (tierLevelC < 20) {
            if (tierLevelC > 2) {
                tierThresholdC = (tierLevelC - 3) * 10000 + 130000;
            } else {
                tierThresholdC = tierLevelC * 20000 + 80000;
            }
        } else {
            tierThresholdC = -1;
        }
        if (tierCountsC[3] == attrDefsC[3].kind) {
            unlockedC = true;
        }

        tierLevelD = in.readInt();
        for (int i = 0; i < tierCountsD.length; i++) {
            tierCountsD[i] = in.readInt();
        }
        tierGainD = in.readInt();
        tierUnspentD = in.readInt();
        tierAccumD = in.readInt();
        if (tierLevelD < 20) {
            tierThresholdD = tierLevelD * 100000 + 100000;
        } else {
            tierThresholdD = -1;
        }

        // The flag is not saved; any unspent point in a category sets it again.
        if (tierUnspentA != 0 || tierUnspentB != 0 || tierUnspentC != 0 || tierUnspentD != 0) {
            hasPendingRewards = true;
        }

        // Each factor is a single byte. Each base is rebuilt right after its factor is read;
        // resetMoveSpeed also sets moveSpeed to the carry base until recompute runs.
        this.carryFactor = in.read();
        resetMoveSpeed();
        this.attackBonus = in.read();
        this.moveFactor = in.read();
        updateMoveSpeedStats();
        this.dodgeFactor = in.read();
        updateBaseDodge();
        this.magicBonus = in.read();
        this.weightBonus = in.readInt();

        // Bits match writeTo: 0x80 to 0x08 for the five buff timers, 0x04 for cooldownTimer, 0x02
        // for pendingRefresh and 0x01 for the effect list. Only timers whose bit is set were
        // written, so the rest keep their current values.
        byte mask = in.readByte();
        if ((mask & 0x80) != 0) {
            buffAttack = in.readInt();
        }
        if ((mask & 0x40) != 0) {
            buffDefense = in.readInt();
        }
        if ((mask & 0x20) != 0) {
            buffMagic = in.readInt();
        }
        if ((mask & 0x10) != 0) {
            buffSpeed = in.readInt();
        }
        if ((mask & 0x08) != 0) {
            buffLuck = in.readInt();
        }
        if ((mask & 0x04) != 0) {
            cooldownTimer = in.readInt();
        }
        if ((mask & 0x02) != 0) {
            pendingRefresh = true;
        }
        if ((mask & 0x01) != 0) {
            // readEffect also bumps the per-type counters and reapplies bonus item amounts, so
            // effects must be read before anything checks those counters.
            byte effectCount = in.readByte();
            for (int i = 0; i < effectCount; i++) {
                effects.add(readEffect(in));
            }
        }
        this.levelExp = this.level * 100;

        // slotMask says which equipment slots follow and cardMask which store slots, in the same
        // bit layout writeTo uses.
        int slotMask = in.readUnsignedShort();
        int cardMask = in.readInt();

        if ((slotMask & 0x0001) != 0) {
            loadBody(Game.instance.readNode(in));
        }
        if ((slotMask & 0x0002) != 0) {
            loadHand(Game.instance.readNode(in));
        }
        if ((slotMask & 0x0004) != 0) {
            loadHead(Game.instance.readNode(in));
        }
        if ((slotMask & 0x0008) != 0) {
            loadOffhand(Game.instance.readNode(in));
        }
        if ((slotMask & 0x0010) != 0) {
            loadChest(Game.instance.readNode(in));
        }
        if ((slotMask & 0x0020) != 0) {
            loadLegs(Game.instance.readNode(in));
        }
        if ((slotMask & 0x0040) != 0) {
            loadFeet(Game.instance.readNode(in));
        }
        if ((slotMask & 0x0080) != 0) {
            loadBoots(Game.instance.readNode(in));
        }
        if ((slotMask & 0x0100) != 0) {
            loadAmulet(Game.instance.readNode(in));
        }
        if ((slotMask & 0x0200) != 0) {
            loadWeapon(Game.instance.readNode(in));
        }
        if ((slotMask & 0x0400) != 0) {
            loadShield(Game.instance.readNode(in));
        }
        if ((slotMask & 0x0800) != 0) {
            loadCharm(Game.instance.readNode(in));
        }

        // Bit 27 is store slot 0 and each step shifts right, matching writeTo, which shifts left
        // while walking the slots.
        int bit = 0x08000000;
        for (int i = 0; i < 28; i++) {
            if ((cardMask & bit) != 0) {
                slots[i] = Game.instance.readNode(in);
                addWeight(slots[i].getValue());
            }
            bit >>= 1;
        }

        // Buttons were saved by boxX and are looked up again in deck, so deck must be set before
        // loading.
        for (int i = 0; i < 5; i++) {
            int slotId = in.readInt();
            if (slotId >= 0) {
                buttons[i] = deck.findEffect(slotId);
            } else {
                buttons[i] = null;
            }
        }

        // Loading used addWeight and stat factor 0, which skip derived updates, so everything is
        // rebuilt once here.
        recompute();
    }

    /**
     * Rebuilds every derived value from the base values, equipment and factors. The weight cap
     * must be set before the scale, which divides by it; the scale is set without telling deck,
     * so this also runs before the member joins one.
     */
    void recompute() {
        // statusBonus and the other bonuses were already summed while the cards loaded, so these
        // rebuilds see the final totals.
        updateAttackThresholds();
        recalcMagicThreshold();
        updateHpRegen();
        syncEnergyRegen();
        recalcMoveStats();
        recalcWeightCapNow();
        updateScaleNow();
    }

    void loadWeapon(DungeonCard card) {
        swapWeapon(card, false);
    }

    /**
     * With refreshWeight false the weight stays; the tryEquip methods use this when the old card
     * moves into the store and is still carried. The card's stat entries are removed either way.
     */
    DungeonCard detachWeapon(boolean refreshWeight) {
        DungeonCard old = slotWeapon;
        if (old != null) {
            if (refreshWeight) {
                adjustWeight(-old.getValue());
            }
            removeCardEffects(slotWeapon);
            slotWeapon = null;
        }
        return old;
    }

    /**
     * Scale is refreshed next because it divides by the cap.
     */
    void refreshWeightCap() {
        weightCap = computeWeightCap();
        refreshScaleIfChanged();
    }

    /**
     * The type is taken from the effect id with maskType and picks the class; each known type
     * bumps its counter so the counters match the list. Bonus items reapply their amount: 4096 to
     * statB and 4104 to resistance. Any other type is read as a plain TypedRecord with no counter.
     */
    RetryPolicy readEffect(DataInputStream in) throws IOException {
        int effectId = in.readUnsignedShort();
        int type = RetryPolicy.maskType(effectId);
        if (type == 256) {
            RetryPolicy effect = new IntervalTimer(effectId);
            effect.readFrom(in);
            buffEffectCount++;
            return effect;
        }
        if (type == 512) {
            RetryPolicy effect = new CountdownEffect(effectId);
            effect.readFrom(in);
            countdownEffectCount++;
            return effect;
        }
        if (type == 1024) {
            RetryPolicy effect = new EnemySpawner(effectId);
            effect.readFrom(in);
            spawnerEffectCount++;
            return effect;
        }
        if (type == 4096) {
            BonusItem effect = new BonusItem(effectId);
            effect.readFrom(in);
            if (effectId == 4096) {
                statB += effect.amount;
                bonusItemCount++;
            } else if (effectId == 4104) {
                resistance += effect.amount;
                fortuneItemCount++;
            }
            return effect;
        }
        RetryPolicy effect = new TypedRecord(effectId);
        effect.readFrom(in);
        return effect;
    }

    /**
     * swapOffhand adds no weight on the load path, so it is added here without a scale refresh.
     */
    void loadOffhand(DungeonCard card) {
        swapOffhand(card, false);
        addWeight(card.getValue());
    }

    DungeonCard removeOffhand() {
        return detachOffhand(true);
    }

    /**
     * Runs before hp is clamped and deck frees this member's slot. Countdown and bonus effects are
     * removed, and with unlockedC a 20 percent roll readies a free member from deck.
     */
    void onDeath() {
        if (countdownEffectCount > 0) {
            removeCountdownEffects();
        }
        removeBonusEffects();
        if (unlockedC && MathUtil.randomPercent() <= 20) {
            GameState member = deck.pickFreeSlot();
            if (member != null) {
                deck.onSlotReady(member);
            }
        }
    }

    /**
     * The carry base is rebuilt from carryFactor and used as moveSpeed as if no body card were
     * equipped.
     */
    void resetMoveSpeed() {
        recalcCarryLimit();
        moveSpeed = baseCarryLimit;
    }

    /**
     * Takes back the reach recorded when the offhand was equipped and zeroes the record, so a
     * second detach subtracts nothing.
     */
    DungeonCard detachOffhand(boolean refreshWeight) {
        DungeonCard old = slotOffhand;
        if (old != null) {
            if (refreshWeight) {
                adjustWeight(-old.getValue());
            }
            slotOffhand = null;
            reachX -= offhandReachX;
            reachY -= offhandReachY;
            offhandReachX = 0;
            offhandReachY = 0;
        }
        return old;
    }

    /**
     * Uses the lowest empty index and adds the card's weight with a scale refresh; returns false
     * and leaves the card alone when all 28 slots are full.
     */
    boolean tryInsertCard(DungeonCard card) {
        int freeSlot = findEmptySlot();
        if (freeSlot >= 0) {
            slots[freeSlot] = card;
            adjustWeight(card.getValue());
            return true;
        }
        return false;
    }

    void loadCharm(DungeonCard card) {
        swapCharm(card, false);
    }

    DungeonCard removeCharm() {
        return detachCharm(true);
    }

    /**
     * Disposes every equipped and stored card and releases the texture. No stat, reach or weight
     * is reverted, so those fields keep their last values.
     */
    void clearSlotsAll() {
        int i, row, col;

        if (slotBody != null) {
            slotBody.dispose();
            slotBody = null;
        }
        if (slotHand != null) {
            slotHand.dispose();
            slotHand = null;
        }
        if (slotHead != null) {
            slotHead.dispose();
            slotHead = null;
        }
        if (slotOffhand != null) {
            slotOffhand.dispose();
            slotOffhand = null;
        }
        if (slotLegs != null) {
            slotLegs.dispose();
            slotLegs = null;
        }
        if (slotFeet != null) {
            slotFeet.dispose();
            slotFeet = null;
        }
        if (slotChest != null) {
            slotChest.dispose();
            slotChest = null;
        }
        if (slotBoots != null) {
            slotBoots.dispose();
            slotBoots = null;
        }
        if (slotAmulet != null) {
            slotAmulet.dispose();
            slotAmulet = null;
        }
        if (slotWeapon != null) {
            slotWeapon.dispose();
            slotWeapon = null;
        }
        if (slotShield != null) {
            slotShield.dispose();
            slotShield = null;
        }
        if (slotCharm != null) {
            slotCharm.dispose();
            slotCharm = null;
        }
        for (i = 0, row = 0; row < 4; row++) {
            for (col = 0; col < 7; col++) {
                if (slots[i] != null) {
                    slots[i].dispose();
                    slots[i] = null;
                }
                i++;
            }
        }

        GlRenderer.releaseTexture(texture);
        texture = null;
    }

    void loadFeet(DungeonCard card) {
        swapFeet(card, false);
        addWeight(card.getValue());
    }

    /**
     * Same as detachWeapon, for the charm slot.
     */
    DungeonCard detachCharm(boolean refreshWeight) {
        DungeonCard old = slotCharm;
        if (old != null) {
            if (refreshWeight) {
                adjustWeight(-old.getValue());
            }
            removeCardEffects(slotCharm);
            slotCharm = null;
        }
        return old;
    }

    /**
     * Rolls a percent against the stat tied to the effect type; a stat of 0 or less never blocks,
     * and other types are never blocked here.
     */
    boolean isBlockedByRate(int type) {
        if (type == 256) {
            if (statB > 0) {
                return MathUtil.randomPercent() <= statB;
            }
        } else if (type == 512) {
            if (statC > 0) {
                return MathUtil.randomPercent() <= statC;
            }
        } else if (type == 1024 && statA > 0) {
            return MathUtil.randomPercent() <= statA;
        }
        return false;
    }

    DungeonCard removeFeet() {
        return detachFeet(true);
    }

    /**
     * Nothing is gained while dead or at level 20. One call can cross several levels: 250 at level
     * 1 reaches level 2 with 150 left toward the 200 now needed. Each level heals to a higher max
     * hp, starts cooldownTimer and makes the tier gains earned so far spendable.
     */
    void addExperience(int amount) {
        if (hp <= 0 || level >= 20) {
            return;
        }
        expAccum += amount;
        while (expAccum >= levelExp) {
            expAccum -= levelExp;
            level++;
            levelExp += 100;
            boostMaxHp(10);
            pendingRefresh = true;
            cooldownTimer = 120000;
            tierUnspentA += tierGainA;
            tierGainA = 0;
            tierUnspentB += tierGainB;
            tierGainB = 0;
            tierUnspentC += tierGainC;
            tierGainC = 0;
            tierUnspentD += tierGainD;
            tierGainD = 0;
            if (tierUnspentA + tierUnspentB + tierUnspentC + tierUnspentD > 0) {
                hasPendingRewards = true;
            }
            Game.instance.showMessage(IoUtils.format(StringTable2.levelUp, name), 10000, 0.95F, 0.95F, 0.95F);
        }
    }

    /**
     * A returning shot goes back to the hand, joining a held stack of the same kind.
     */
    void release(DungeonCard shot) {
        tryEquipHand(shot);
    }

    /**
     * Fills the spell buttons, in order, with the spells the deck knows; without a deck they stay
     * empty.
     */
    void learnSpells() {
        for (int i = 0; i < buttons.length; i++) {
            buttons[i] = deck != null && i < deck.pending.size() ? (ButtonInfo) deck.pending.get(i) : null;
        }
    }

    /**
     * Refills both meters to their current maxima, card bonuses included.
     */
    void resetHpAndEnergy() {
        hp = maxHp;
        energy = maxEnergy;
    }

    /**
     * Same as loadAmulet, for the shield slot.
     */
    void loadShield(DungeonCard card) {
        swapShield(card, false);
    }

    /**
     * Same as detachOffhand, for the feet slot.
     */
    DungeonCard detachFeet(boolean refreshWeight) {
        DungeonCard old = slotFeet;
        if (old != null) {
            if (refreshWeight) {
                adjustWeight(-old.getValue());
            }
            slotFeet = null;
            reachX -= feetReachX;
            reachY -= feetReachY;
            feetReachX = 0;
            feetReachY = 0;
        }
        return old;
    }

    /**
     * Spends one unspent point of a category on one attribute: 0 is A, 1 is B, 2 is C and any
     * other value is D. It fails without pending rewards, with no points in that category, while
     * dead, when index 4 is locked, or when the attribute is full. The reward comes only when the
     * count reaches the attribute's kind, except D index 2, which also gives 40 energy for each
     * point before that.
     */
    boolean spendTierPoint(int category, int attrIndex) {
        if (!hasPendingRewards) {
            return false;
        }
        if (category == 0) {
            if (tierUnspentA > 0) {
                if (hp <= 0) {
                    Game.instance.renderer.showTimedMessage(IoUtils.format(StringTable2.cannotWhileDead, name), 2000);
                    return false;
                }
                if (attrIndex == 4) {
                    // Index 4 opens only after indexes 0 through 3 are each full.
                    if (tierCountsA[0] != attrDefsA[0].kind || tierCountsA[1] != attrDefsA[1].kind || tierCountsA[2] != attrDefsA[2].kind || tierCountsA[3] != attrDefsA[3].kind) {
                        Game.instance.showToast(StringTable2.requirementsNotMet);
                        return false;
                    }
                }
                if (tierCountsA[attrIndex] < attrDefsA[attrIndex].kind) {
                    tierCountsA[attrIndex]++;
                    tierUnspentA--;
                    if (tierCountsA[attrIndex] == attrDefsA[attrIndex].kind) {
                        if (attrIndex == 0) {
                            addAttackBonus(50);
                        } else if (attrIndex == 1) {
                            addCarryFactor(25);
                        } else if (attrIndex == 2) {
                            weightBonus += 20000;
                            refreshWeightCap();
                        } else if (attrIndex == 3) {
                            boostAttack(10);
                        } else if (attrIndex == 4) {
                            boostAttack(20);
                        }
                    }
                    // The flag clears only when all four categories are empty, so points left
                    // elsewhere keep it set.
                    if (tierUnspentA == 0 && tierUnspentB == 0 && tierUnspentC == 0 && tierUnspentD == 0) {
                        hasPendingRewards = false;
                    }
                    return true;
                }
            }
        } else if (category == 1) {
            if (tierUnspentB > 0) {
                if (hp <= 0) {
                    Game.instance.renderer.showTimedMessage(IoUtils.format(StringTable2.cannotWhileDead, name), 2000);
                    return false;
                }
                if (attrIndex == 4) {
                    if (tierCountsB[0] != attrDefsB[0].kind || tierCountsB[1] != attrDefsB[1].kind || tierCountsB[2] != attrDefsB[2].kind || tierCountsB[3] != attrDefsB[3].kind) {
                        Game.instance.showToast(StringTable2.requirementsNotMet);
                        return false;
                    }
                }
                if (tierCountsB[attrIndex] < attrDefsB[attrIndex].kind) {
                    tierCountsB[attrIndex]++;
                    tierUnspentB--;
                    if (tierCountsB[attrIndex] == attrDefsB[attrIndex].kind) {
                        if (attrIndex == 0) {
                            addMoveFactor(25);
                        } else if (attrIndex == 1) {
                            unlockedB = true;
                        } else if (attrIndex == 2) {
                            boostMaxHp(30);
                        } else if (attrIndex == 3) {
                            boostDefense(10);
                        } else if (attrIndex == 4) {
                            boostDefense(20);
                        }
                    }
                    if (tierUnspentB == 0 && tierUnspentA == 0 && tierUnspentC == 0 && tierUnspentD == 0) {
                        hasPendingRewards = false;
                    }
                    return true;
                }
            }
        } else if (category == 2) {
            if (tierUnspentC > 0) {
                if (hp <= 0) {
                    Game.instance.renderer.showTimedMessage(IoUtils.format(StringTable2.cannotWhileDead, name), 2000);
                    return false;
                }
                if (attrIndex == 4) {
                    if (tierCountsC[0] != attrDefsC[0].kind || tierCountsC[1] != attrDefsC[1].kind || tierCountsC[2] != attrDefsC[2].kind || tierCountsC[3] != attrDefsC[3].kind) {
                        Game.instance.showToast(StringTable2.requirementsNotMet);
                        return false;
                    }
                }
                if (tierCountsC[attrIndex] < attrDefsC[attrIndex].kind) {
                    tierCountsC[attrIndex]++;
                    tierUnspentC--;
                    if (tierCountsC[attrIndex] == attrDefsC[attrIndex].kind) {
                        if (attrIndex == 0) {
                            boostBaseHpRegen(50);
                        } else if (attrIndex == 1) {
                            addStatB(20);
                            addStatA(20);
                        } else if (attrIndex == 2) {
                            boostMagic(10);
                        } else if (attrIndex == 3) {
                            unlockedC = true;
                        } else if (attrIndex == 4) {
                            boostMagic(20);
                        }
                    }
                    if (tierUnspentC == 0 && tierUnspentA == 0 && tierUnspentB == 0 && tierUnspentD == 0) {
                        hasPendingRewards = false;
                    }
                    return true;
                }
            }
        } else if (tierUnspentD > 0) {
            if (hp <= 0) {
                Game.instance.renderer.showTimedMessage(IoUtils.format(StringTable2.cannotWhileDead, name), 2000);
                return false;
            }
            if (attrIndex == 4) {
                if (tierCountsD[0] != attrDefsD[0].kind || tierCountsD[1] != attrDefsD[1].kind || tierCountsD[2] != attrDefsD[2].kind || tierCountsD[3] != attrDefsD[3].kind) {
                    Game.instance.showToast(StringTable2.requirementsNotMet);
                    return false;
                }
            }
            if (tierCountsD[attrIndex] < attrDefsD[attrIndex].kind) {
                tierCountsD[attrIndex]++;
                tierUnspentD--;
                if (tierCountsD[attrIndex] == attrDefsD[attrIndex].kind) {
                    if (attrIndex == 0) {
                        addMagicBonus(50);
                    } else if (attrIndex == 1) {
                        boostBaseEnergyRegen(50);
                    } else if (attrIndex == 2) {
                        boostEnergy(40);
                    } else if (attrIndex == 3) {
                        addDodgeFactor(40);
                    } else if (attrIndex == 4) {
                        boostEnergy(80);
                    }
                } else if (attrIndex == 2) {
                    boostEnergy(40);
                }
                if (tierUnspentD == 0 && tierUnspentA == 0 && tierUnspentB == 0 && tierUnspentC == 0) {
                    hasPendingRewards = false;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Only a member at exactly 0 hp comes back: factor 2 restores half of maxHp and a sixth of
     * maxEnergy.
     */
    void revive(int factor) {
        if (hp == 0) {
            hp = maxHp / factor;
            energy = maxEnergy / (factor * 3);
        }
    }

    /**
     * Sets base and current together and ignores card bonuses; the ranges are not rebuilt here.
     */
    void setBaseDefense(int value) {
        baseDefense = value;
        defense = value;
    }

    DungeonCard removeShield() {
        return detachShield(true);
    }

    /**
     * Rolls with the full miss chance; see rollSpawn.
     */
    final SpawnRecord rollSpawn100() {
        return rollSpawn(100);
    }

    /**
     * Saves base values rather than derived ones, because readFrom rebuilds the derived values
     * from the saved cards and factors.
     */
    void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(id);
        out.writeShort(getTypeId());
        IoUtils.writeUtf8String(out, name);
        out.writeInt(level);
        out.writeInt(expAccum);
        out.writeInt(baseMaxHp);
        out.writeInt(hp);
        out.writeInt(baseMaxEnergy);
        out.writeInt(energy);
        out.writeInt(baseAttack);
        out.writeInt(baseDefense);
        out.writeInt(baseMagic);
        out.writeInt(baseReachX);
        out.writeInt(baseReachY);
        out.writeByte(baseStatA);
        out.writeByte(baseStatB);
        out.writeByte(baseStatC);
        out.writeByte(baseStatD);
        out.writeByte(baseStatE);
        out.writeByte(baseStatF);
        out.writeFloat(hunger);
        out.writeFloat(baseHungerRate);
        out.writeFloat(thirst);
        out.writeFloat(baseThirstRate);
        out.writeFloat(baseHpRegen);
        out.writeFloat(hpAccum);
        out.writeFloat(baseEnergyRegen);
        out.writeFloat(energyAccum);

        out.writeInt(tierLevelA);
        for (int i = 0; i < tierCountsA.length; i++) {
            out.writeInt(tierCountsA[i]);
        }
        out.writeInt(tierGainA);
        out.writeInt(tierUnspentA);
        out.writeInt(tierAccumA);

        out.writeInt(tierLevelB);
        for (int i = 0; i < tierCountsB.length; i++) {
            out.writeInt(tierCountsB[i]);
        }
        out.writeInt(tierGainB);
        out.writeInt(tierUnspentB);
        out.writeInt(tierAccumB);

        out.writeInt(tierLevelC);
        for (int i = 0; i < tierCountsC.length; i++) {
            out.writeInt(tierCountsC[i]);
        }
        out.writeInt(tierGainC);
        out.writeInt(tierUnspentC);
        out.writeInt(tierAccumC);

        out.writeInt(tierLevelD);
        for (int i = 0; i < tierCountsD.length; i++) {
            out.writeInt(tierCountsD[i]);
        }
        out.writeInt(tierGainD);
        out.writeInt(tierUnspentD);
        out.writeInt(tierAccumD);

        out.write(carryFactor);
        out.write(attackBonus);
        out.write(moveFactor);
        out.write(dodgeFactor);
        out.write(magicBonus);
        out.writeInt(weightBonus);

        // Bits mark which optional values follow; a timer at 0 is left out and readFrom keeps its
        // default.
        int mask = 0x00;
        if (buffAttack > 0) {
            mask |= 0x80;
        }
        if (buffDefense > 0) {
            mask |= 0x40;
        }
        if (buffMagic > 0) {
            mask |= 0x20;
        }
        if (buffSpeed > 0) {
            mask |= 0x10;
        }
        if (buffLuck > 0) {
            mask |= 0x08;
        }
        if (cooldownTimer > 0) {
            mask |= 0x04;
        }
        if (pendingRefresh) {
            mask |= 0x02;
        }
        // The effect count is written as one byte and readFrom reads it back as a signed byte.
        int effectCount = effects.size();
        if (effectCount > 0) {
            mask |= 0x01;
        }
        out.writeByte(mask);
        // Written in the order readFrom expects them
        if (buffAttack > 0) {
            out.writeInt(buffAttack);
        }
        if (buffDefense > 0) {
            out.writeInt(buffDefense);
        }
        if (buffMagic > 0) {
            out.writeInt(buffMagic);
        }
        if (buffSpeed > 0) {
            out.writeInt(buffSpeed);
        }
        if (buffLuck > 0) {
            out.writeInt(buffLuck);
        }
        if (cooldownTimer > 0) {
            out.writeInt(cooldownTimer);
        }
        if (effectCount > 0) {
            out.writeByte(effectCount);
            for (int i = 0; i < effectCount; i++) {
                RetryPolicy effect = (RetryPolicy) effects.get(i);
                effect.writeTo(out);
            }
        }

        int equipBits = 0;
        if (slotBody != null) {
            equipBits |= 0x0001;
        }
        if (slotHand != null) {
            equipBits |= 0x0002;
        }
        if (slotHead != null) {
            equipBits |= 0x0004;
        }
        if (slotOffhand != null) {
            equipBits |= 0x0008;
        }
        if (slotChest != null) {
            equipBits |= 0x0010;
        }
        if (slotLegs != null) {
            equipBits |= 0x0020;
        }
        if (slotFeet != null) {
            equipBits |= 0x0040;
        }
        if (slotBoots != null) {
            equipBits |= 0x0080;
        }
        if (slotAmulet != null) {
            equipBits |= 0x0100;
        }
        if (slotWeapon != null) {
            equipBits |= 0x0200;
        }
        if (slotShield != null) {
            equipBits |= 0x0400;
        }
        if (slotCharm != null) {
            equipBits |= 0x0800;
        }

        // Shifting left before each slot puts slot 0 in bit 27 after 28 steps, the layout readFrom
        // walks from 0x08000000 down.
        int slotMask = 0;
        for (int i = 0; i < 28; i++) {
            slotMask <<= 1;
            if (slots[i] != null) {
                slotMask |= 1;
            }
        }

        out.writeShort(equipBits);
        out.writeInt(slotMask);

        if (slotBody != null) {
            Game.instance.writeNode(out, slotBody);
        }
        if (slotHand != null) {
            Game.instance.writeNode(out, slotHand);
        }
        if (slotHead != null) {
            Game.instance.writeNode(out, slotHead);
        }
        if (slotOffhand != null) {
            Game.instance.writeNode(out, slotOffhand);
        }
        if (slotChest != null) {
            Game.instance.writeNode(out, slotChest);
        }
        if (slotLegs != null) {
            Game.instance.writeNode(out, slotLegs);
        }
        if (slotFeet != null) {
            Game.instance.writeNode(out, slotFeet);
        }
        if (slotBoots != null) {
            Game.instance.writeNode(out, slotBoots);
        }
        if (slotAmulet != null) {
            Game.instance.writeNode(out, slotAmulet);
        }
        if (slotWeapon != null) {
            Game.instance.writeNode(out, slotWeapon);
        }
        if (slotShield != null) {
            Game.instance.writeNode(out, slotShield);
        }
        if (slotCharm != null) {
            Game.instance.writeNode(out, slotCharm);
        }

        // Store cards follow the equipment in slot order, matching the order readFrom reads them.
        for (int i = 0; i < 28; i++) {
            if (slots[i] != null) {
                Game.instance.writeNode(out, slots[i]);
            }
        }

        // Buttons are saved by boxX; readFrom finds the same spell again through deck.findEffect.
        for (int i = 0; i < 5; i++) {
            ButtonInfo button = buttons[i];
            if (button != null) {
                out.writeInt(button.boxX);
            } else {
                out.writeInt(-1);
            }
        }
    }

    void loadChest(DungeonCard card) {
        swapChest(card, false);
        addWeight(card.getValue());
    }

    DungeonCard detachShield(boolean refreshWeight) {
        DungeonCard old = slotShield;
        if (old != null) {
            if (refreshWeight) {
                adjustWeight(-old.getValue());
            }
            removeCardEffects(slotShield);
            slotShield = null;
        }
        return old;
    }

    /**
     * Rolls an attack. Rolls below attackThresholds[0] scaled by chance miss and return null:
     * threshold 20 with chance 50 misses below 10. Rolls at or above attackThresholds[1] are
     * critical, from attackMax up to attackMax * 1.2. The record returned is
     * Game.instance.spawnRecord, filled in place.
     */
    final SpawnRecord rollSpawn(int chance) {
        int roll = MathUtil.randomPercent();
        SpawnRecord rec;
        // chance scales the miss threshold: threshold 20 with chance 100 misses on rolls below 20.
        if (roll < attackThresholds[0] * chance / 100) {
            Game.instance.renderer.setSlotState(slotIndex, 0);
            rec = null;
        } else {
            rec = Game.instance.spawnRecord;
            rec.type = 1;
            rec.subtype = 0;
            rec.count = 0;
            if (roll < attackThresholds[1]) {
                rec.x = attackMin;
                rec.y = attackMax;
            } else {
                // A critical sets x to attackMax and y to 1.2 times it: 4 gives 4 to 4.
                rec.y = (int) ((rec.x = attackMax) * 1.2F);
            }
            Game.instance.renderer.setSlotState(slotIndex, 1);
        }
        // Hit or miss, the action costs moveSpeed ms of cooldown and gives tier A progress, which
        // progressTierAPercent turns into 2000 * maxCount / 100.
        actionKind = 0;
        actionCooldown = moveSpeed;
        Game.instance.renderer.setSlotDelay(300);
        progressTierAPercent(2000);
        return rec;
    }

    /**
     * The recovery lasts moveSpeed ms, so a slower member recovers more slowly; tickTimers ends it
     * with a renderer call.
     */
    void setSlotCharge(int value) {
        Game.instance.renderer.setSlotCharge(slotIndex, value);
        recoverTimer = moveSpeed;
    }

    /**
     * Sets base, maximum and hp together, so the member starts full; card bonuses are not added
     * back here.
     */
    void setBaseMaxHp(int value) {
        baseMaxHp = value;
        maxHp = value;
        hp = value;
    }

    /**
     * The message is held back by the expiry timer to once per 10000 ms even when asked for. The
     * cooldown matches rollSpawn, but tier A progress is half.
     */
    void cancelAction(boolean showMsg) {
        Game.instance.renderer.setSlotState(slotIndex, 0);
        if (showMsg && expiry.tryRestart()) {
            Game.instance.showMessageLong(IoUtils.format(StringTable2.actionFailed, name), 5000, 1, 0.95F, 0.95F, 0.95F);
        }
        actionKind = 0;
        actionCooldown = moveSpeed;
        Game.instance.renderer.setSlotDelay(300);
        progressTierAPercent(1000);
    }

    /**
     * Returns -1 for the wrong type, 0 when the slot is taken and the store is full, and 1 once
     * equipped. The old charm moves into the first empty store slot with weight kept, since it is
     * still carried.
     */
    int tryEquipCharm(DungeonCard card) {
        if (card.data.type == 31) {
            if (slotCharm != null) {
                int freeSlot = findEmptySlot();
                if (freeSlot >= 0) {
                    slots[freeSlot] = slotCharm;
                    detachCharm(false);
                    equipCharm(card);
                    return 1;
                }
                return 0;
            }
            equipCharm(card);
            return 1;
        }
        return -1;
    }

    void loadHead(DungeonCard card) {
        swapHead(card, false);
        addWeight(card.getValue());
    }

    /**
     * Same cooldown as rollSpawn, but the progress goes to tier B.
     */
    void startRecovery() {
        Game.instance.renderer.setSlotState(slotIndex, 2);
        actionKind = 0;
        actionCooldown = moveSpeed;
        Game.instance.renderer.setSlotDelay(300);
        progressTierBPercent(2000);
    }

    /**
     * Same as tryEquipCharm for type 4 cards in the offhand slot.
     */
    int tryEquipOffhand(DungeonCard card) {
        if (card.data.type == 4) {
            if (slotOffhand != null) {
                int freeSlot = findEmptySlot();
                if (freeSlot >= 0) {
                    slots[freeSlot] = slotOffhand;
                    detachOffhand(false);
                    equipOffhand(card);
                    return 1;
                }
                return 0;
            }
            equipOffhand(card);
            return 1;
        }
        return -1;
    }

    /**
     * Sets base and current magic only; max energy is not touched.
     */
    void setBaseMagic(int value) {
        baseMagic = value;
        magic = value;
    }

    DungeonCard removeChest() {
        return detachChest(true);
    }

    /**
     * An action needs life, a finished cooldown and no countdown effect.
     */
    boolean canAct() {
        return hp > 0 && actionCooldown == 0L && countdownEffectCount == 0;
    }

    /**
     * Same as tryEquipCharm for type 30 cards in the shield slot.
     */
    int tryEquipShield(DungeonCard card) {
        if (card.data.type == 30) {
            if (slotShield != null) {
                int freeSlot = findEmptySlot();
                if (freeSlot >= 0) {
                    slots[freeSlot] = slotShield;
                    detachShield(false);
                    equipShield(card);
                    return 1;
                }
                return 0;
            }
            equipShield(card);
            return 1;
        }
        return -1;
    }

    /**
     * swapHand adds the weight itself on the load path.
     */
    void loadHand(DungeonCard card) {
        swapHand(card, false);
    }

    /**
     * Same as detachOffhand, for the chest slot.
     */
    DungeonCard detachChest(boolean refreshWeight) {
        DungeonCard old = slotChest;
        if (old != null) {
            if (refreshWeight) {
                adjustWeight(-old.getValue());
            }
            slotChest = null;
            reachX -= chestReachX;
            reachY -= chestReachY;
            chestReachX = 0;
            chestReachY = 0;
        }
        return old;
    }

    void useButtonAt(int index) {
        useButton(buttons[index]);
    }

    /**
     * Swaps the old bonus for the new one without a full rebuild: attackMin 5 with bonus 2 has
     * base 3, so a new bonus of 4 gives 7.
     */
    void setAttackMinBonus(int value) {
        int minDiff = attackMin - attackMinBonus;
        int maxDiff = attackMax - attackMinBonus;
        attackMinBonus = value;
        attackMin = minDiff + attackMinBonus;
        attackMax = maxDiff + attackMinBonus;
    }

    void loadAmulet(DungeonCard card) {
        swapAmulet(card, false);
    }

    DungeonCard removeHead() {
        return detachHead(true);
    }

    /**
     * A cast needs boxH energy; without it only an error sound plays. A failed roll still costs
     * the energy and gives two thirds of boxW as raw tier D progress. Whatever the outcome, the
     * slot state, actionKind 1 and a baseDodge cooldown are set.
     */
    void useButton(ButtonInfo button) {
        if (energy >= button.boxH) {
            if (MathUtil.randomPercent() <= magicThresholds[0]) { // the spell fails
                energy -= button.boxH;
                progressTierD(button.boxW * 2 / 3);
                Game.instance.applyZoom(Game.instance.soundError);
            } else {
                int itemType = button.boxX;
                // Types 1 and 8 pass boxW as raw progress; the others pass it as a percent of
                // settings.maxCount.
                if (itemType == 1) {
                    Game.instance.applyZoom(Game.instance.soundAttack);
                    Game.instance.entityList2.add(new Shake(0.5F, 300000));
                    energy -= button.boxH;
                    progressTierD(button.boxW);
                } else if (itemType == 2) {
                    // Spawned items start at the picked region's left and top, move with its right
                    // and bottom scaled per type, and carry damage from scaleRecord, so tier D
                    // raises their damage.
                    Region region = Game.instance.pickRegion();
                    float vx = region.right * 8.0F;
                    float vy = region.bottom * 8.0F;
                    SpawnRecord rec = scaleRecord(Game.instance.fireStat);
                    MapObject2 item = Game.instance.createDefault(deck, 1, region.left, region.top, 0.9F, vx, vy, 0.0F, rec);
                    item.markerIndex = targetIndex;
                    region.owner.addItem(item);
                    energy -= button.boxH;
                    progressTierDPercent(button.boxW);
                } else if (itemType == 3) {
                    Game.instance.triggerAbility(this, 3);
                    energy -= button.boxH;
                    progressTierDPercent(button.boxW);
                } else if (itemType == 4) {
                    Region region = Game.instance.pickRegion();
                    float vx = region.right * 2.0F;
                    float vy = region.bottom * 2.0F;
                    SpawnRecord rec = scaleRecord(Game.instance.iceStat);
                    MapObject2 item = Game.instance.createDefault(deck, 4, region.left, region.top, 0.9F, vx, vy, 0.0F, rec);
                    item.markerIndex = targetIndex;
                    region.owner.addItem(item);
                    energy -= button.boxH;
                    progressTierDPercent(button.boxW);
                } else if (itemType == 5) {
                    Region region = Game.instance.pickRegion();
                    float vx = region.right * 8.0F;
                    float vy = region.bottom * 8.0F;
                    SpawnRecord rec = scaleRecord(Game.instance.poisonStat);
                    MapObject2 item = Game.instance.createDefault(deck, 5, region.left, region.top, 0.9F, vx, vy, 0.0F, rec);
                    item.markerIndex = targetIndex;
                    region.owner.addItem(item);
                    energy -= button.boxH;
                    progressTierDPercent(button.boxW);
                } else if (itemType == 6) {
                    Region region = Game.instance.pickRegion();
                    float vx = region.right * 8.0F;
                    float vy = region.bottom * 8.0F;
                    SpawnRecord rec = scaleRecord(Game.instance.holyStat);
                    MapObject2 item = Game.instance.createDefault(deck, 3, region.left, region.top, 0.9F, vx, vy, 0.0F, rec);
                    item.markerIndex = targetIndex;
                    // Unlike the other spawned items, this one goes into Game's scaleEntries
                    // instead of the region owner.
                    Game.instance.scaleEntries.add(item);
                    energy -= button.boxH;
                    progressTierDPercent(button.boxW);
                } else if (itemType == 7) {
                    Region region = Game.instance.pickRegion();
                    float vx = region.right * 4.0F;
                    float vy = region.bottom * 4.0F;
                    SpawnRecord rec = scaleRecord(Game.instance.lightStat);
                    MapObject2 item = Game.instance.createDefault(deck, 7, region.left, region.top, 0.9F, vx, vy, 0.0F, rec);
                    item.markerIndex = targetIndex;
                    region.owner.addItem(item);
                    energy -= button.boxH;
                    progressTierDPercent(button.boxW);
                } else if (itemType == 8) {
                    Game.instance.applyZoom(Game.instance.soundAttack);
                    Game.instance.entityList2.add(new Shake(1.0F, 360000));
                    energy -= button.boxH;
                    progressTierD(button.boxW);
                }
            }
            Game.instance.refreshHud();
        } else {
            Game.instance.applyZoom(Game.instance.soundError);
        }
        Game.instance.renderer.setSlotState(slotIndex, 3);
        actionKind = 1;
        actionCooldown = baseDodge;
    }

    /**
     * A block roll comes first. A timer of 0 or less uses the default for the id. An effect with
     * the same code only has its time raised to the longer one: 3000 left and a new 5000 gives
     * 5000, and a new 2000 changes nothing. Types other than 256, 512 and 1024 are not added.
     */
    void addEffect(int effectId, int timer) {
        int effectType = RetryPolicy.maskType(effectId);
        if (isBlockedByRate(effectType)) {
            return;
        }
        if (timer <= 0) {
            timer = RetryPolicy.delayFor(effectId);
        }
        int count = effects.size();
        for (int i = 0; i < count; i++) {
            RetryPolicy effect = (RetryPolicy) effects.get(i);
            if (effect.code == effectId) {
                if (timer > effect.value) {
                    effect.value = timer;
                }
                return;
            }
        }
        if (effectType == 256) {
            IntervalTimer buff = new IntervalTimer(effectId, timer);
            buffEffectCount++;
            effects.add(buff);
        } else if (effectType == 512) {
            CountdownEffect countdown = new CountdownEffect(effectId, timer);
            countdownEffectCount++;
            effects.add(countdown);
            // A countdown effect drops the scale to 0, so deck is told at once.
            refreshScaleIfChanged();
        } else if (effectType == 1024) {
            EnemySpawner spawner = new EnemySpawner(effectId, timer);
            spawnerEffectCount++;
            effects.add(spawner);
        }
    }

    void setBaseEnergy(int value) {
        baseMaxEnergy = value;
        maxEnergy = value;
        energy = value;
    }

    /**
     * Same as detachOffhand, for the head slot.
     */
    DungeonCard detachHead(boolean refreshWeight) {
        DungeonCard old = slotHead;
        if (old != null) {
            if (refreshWeight) {
                adjustWeight(-old.getValue());
            }
            slotHead = null;
            reachX -= headReachX;
            reachY -= headReachY;
            headReachX = 0;
            headReachY = 0;
        }
        return old;
    }

    /**
     * Removes buff, countdown and spawner effects and keeps all others, such as bonus items. The
     * index advances only past kept effects, because removal shifts the next effect into the
     * current index.
     */
    void removeAllEffects() {
        int count = effects.size();
        int i = 0;
        while (i < count) {
            int type = ((RetryPolicy) effects.get(i)).typeMask();
            if (type == 256) {
                effects.remove(i);
                buffEffectCount--;
            } else if (type == 512) {
                effects.remove(i);
                countdownEffectCount--;
                refreshScaleIfChanged();
            } else if (type == 1024) {
                effects.remove(i);
                spawnerEffectCount--;
            } else {
                i++;
                continue;
            }
            count--;
        }
    }

    /**
     * The new base goes through the settings multiplier and thirstPct at once.
     */
    void setBaseThirstRate(float v) {
        baseThirstRate = v;
        updateThirstRate();
    }

    /**
     * swapLegs adds no weight on the load path, so it is added here.
     */
    void loadLegs(DungeonCard card) {
        swapLegs(card, false);
        addWeight(card.getValue());
    }

    DungeonCard removeHand() {
        return detachHand(true);
    }

    /**
     * After a removal the index steps back so the effect shifted into that position is checked
     * too.
     */
    void removeSpawnerEffects() {
        int count = effects.size();
        for (int i = 0; i < count; i++) {
            int type = ((RetryPolicy) effects.get(i)).typeMask();
            if (type == 1024) {
                effects.remove(i);
                spawnerEffectCount--;
                count--;
                i--;
            }
        }
    }

    /**
     * Same as tryEquipCharm for type 7 cards in the feet slot.
     */
    int tryEquipFeet(DungeonCard card) {
        if (card.data.type == 7) {
            if (slotFeet != null) {
                int freeSlot = findEmptySlot();
                if (freeSlot >= 0) {
                    slots[freeSlot] = slotFeet;
                    detachFeet(false);
                    equipFeet(card);
                    return 1;
                }
                return 0;
            }
            equipFeet(card);
            return 1;
        }
        return -1;
    }

    /**
     * Rebuilds baseMoveSpeed only; readFrom sets moveSpeed itself later through recompute.
     */
    void updateMoveSpeedStats() {
        recalcBaseMoveSpeed();
    }

    /**
     * Undoes the type-specific part of swapHand for the held card's type, then takes the weight
     * off when asked.
     */
    DungeonCard detachHand(boolean refreshWeight) {
        DungeonCard old = slotHand;
        if (old != null) {
            int type = old.data.type;
            if (type == 18) {
                Game.instance.litTorches.remove(old);
            } else if (type == 25) {
                Game.instance.decrementBusy();
            } else if (type == 2) {
                reachX -= handReachX;
                reachY -= handReachX;
                handReachX = 0;
                handReachY = 0;
                removeCardEffects(old);
            }
            if (refreshWeight) {
                adjustWeight(-slotHand.getValue());
            }
            slotHand = null;
        }
        return old;
    }

    /**
     * Scale is refreshed after each removal; once the last countdown effect is gone it returns to
     * the weight-based value.
     */
    void removeCountdownEffects() {
        int count = effects.size();
        for (int i = 0; i < count; i++) {
            if (((RetryPolicy) effects.get(i)).typeMask() == 512) {
                effects.remove(i);
                countdownEffectCount--;
                refreshScaleIfChanged();
                i--;
                count--;
            }
        }
    }

    int tryEquipChest(DungeonCard card) {
        if (card.data.type == 5) {
            if (slotChest != null) {
                int freeSlot = findEmptySlot();
                if (freeSlot >= 0) {
                    slots[freeSlot] = slotChest;
                    detachChest(false);
                    equipChest(card);
                    return 1;
                }
                return 0;
            }
            equipChest(card);
            return 1;
        }
        return -1;
    }

    void loadBoots(DungeonCard card) {
        swapBoots(card, false);
    }

    DungeonCard removeAmulet() {
        return detachAmulet(true);
    }

    /**
     * Same removal loop as removeSpawnerEffects, for buff effects.
     */
    void removeBuffEffects() {
        int count = effects.size();
        for (int i = 0; i < count; i++) {
            if (((RetryPolicy) effects.get(i)).typeMask() == 256) {
                effects.remove(i);
                buffEffectCount--;
                i--;
                count--;
            }
        }
    }

    /**
     * Same as tryEquipCharm for type 3 cards in the head slot.
     */
    int tryEquipHead(DungeonCard card) {
        if (card.data.type == 3) {
            if (slotHead != null) {
                int freeSlot = findEmptySlot();
                if (freeSlot >= 0) {
                    slots[freeSlot] = slotHead;
                    detachHead(false);
                    equipHead(card);
                    return 1;
                }
                return 0;
            }
            equipHead(card);
            return 1;
        }
        return -1;
    }

    /**
     * Sets scale without telling deck, for use inside recompute.
     */
    void updateScaleNow() {
        scale = computeScale();
    }

    /**
     * Same as detachWeapon, for the amulet slot.
     */
    DungeonCard detachAmulet(boolean refreshWeight) {
        DungeonCard old = slotAmulet;
        if (old != null) {
            if (refreshWeight) {
                adjustWeight(-old.getValue());
            }
            removeCardEffects(slotAmulet);
            slotAmulet = null;
        }
        return old;
    }

    /**
     * Each effect with type mask 4096 has onAttach called before it is removed.
     */
    void removeBonusEffects() {
        int count = effects.size();
        for (int i = 0; i < count; i++) {
            RetryPolicy effect = (RetryPolicy) effects.get(i);
            if (effect.typeMask() == 4096) {
                effect.onAttach(this);
                effects.remove(i);
                i--;
                count--;
            }
        }
    }

    /**
     * Takes the old penalty out of hp, baseMaxHp and maxHp and puts the new one in. With hp 50 of
     * 100 and no penalty, -20 gives 30 of 80; a later -10 gives 40 of 90. hp stops at 0, but the
     * maxima are not clamped.
     */
    void setHpPenalty(int value) {
        int current = hp;
        int old = hpPenalty;
        int baseMax = baseMaxHp - old;
        int max = maxHp - old;
        hpPenalty = value;
        int newHp = hp = current - old + value;
        baseMaxHp = baseMax + value;
        maxHp = max + value;
        if (newHp < 0) {
            hp = 0;
        }
    }

    /**
     * Sets base and current attack only; the ranges and weight cap are not rebuilt here.
     */
    void setBaseAttack(int value) {
        baseAttack = value;
        attack = value;
    }

    DungeonCard removeLegs() {
        return detachLegs(true);
    }

    /**
     * Fills hunger completely and heals 5 only when hp is below 5 or below a tenth of the maximum.
     */
    void restoreAfterRest() {
        if (hp > 0) {
            eatFood(100, 5);
        }
    }

    /**
     * Returns -1 when the card cannot go in a hand, 0 when the hand is taken and the store is
     * full, and 1 otherwise. Two type 27 stacks merge: the multipliers add up, the new card's
     * weight is counted and the card is disposed.
     */
    int tryEquipHand(DungeonCard card) {
        if (card.isHandItem()) {
            DungeonCard hand = slotHand;
            if (hand != null) {
                // stackable items merge into the held stack
                if (hand.data.type == 27 && card.data.type == 27) {
                    hand.multiplier += card.multiplier;
                    adjustWeight(card.getValue());
                    card.dispose();
                    return 1;
                }
                int freeSlot = findEmptySlot();
                if (freeSlot >= 0) {
                    slots[freeSlot] = slotHand;
                    detachHand(false);
                    equipHand(card);
                    return 1;
                }
                return 0;
            }
            equipHand(card);
            return 1;
        }
        return -1;
    }

    /**
     * The load path adds no derived updates; swapBody adds the card's weight itself.
     */
    void loadBody(DungeonCard card) {
        swapBody(card, false);
    }

    /**
     * Same as detachOffhand, for the legs slot.
     */
    DungeonCard detachLegs(boolean refreshWeight) {
        DungeonCard old = slotLegs;
        if (old != null) {
            if (refreshWeight) {
                adjustWeight(-old.getValue());
            }
            slotLegs = null;
            reachX -= legsReachX;
            reachY -= legsReachY;
            legsReachX = 0;
            legsReachY = 0;
        }
        return old;
    }

    /**
     * If hunger was the only empty meter, the penalty timer is disarmed, so a later depletion
     * starts a fresh 5 to 10 second delay. Hunger caps at 100.
     */
    void restoreHunger(int amount) {
        float current = hunger;
        if (current <= 0.0F && thirst > 0.0F) {
            penaltyTimer = 0L;
        }
        if ((hunger = current + amount) > 100.0F) {
            hunger = 100.0F;
        }
        Game.instance.applyZoom(Game.instance.soundCharge);
        Game.instance.renderer.refreshHunger();
    }

    /**
     * Same as tryEquipCharm for type 28 cards in the amulet slot.
     */
    int tryEquipAmulet(DungeonCard card) {
        if (card.data.type == 28) {
            if (slotAmulet != null) {
                int freeSlot = findEmptySlot();
                if (freeSlot >= 0) {
                    slots[freeSlot] = slotAmulet;
                    detachAmulet(false);
                    equipAmulet(card);
                    return 1;
                }
                return 0;
            }
            equipAmulet(card);
            return 1;
        }
        return -1;
    }

    /**
     * Sets the cap without a scale refresh; recompute sets scale right after.
     */
    void recalcWeightCapNow() {
        weightCap = computeWeightCap();
    }

    DungeonCard removeBoots() {
        return detachBoots(true);
    }

    // Raises hp only when it is below the given amount or below 10% of the maximum
    void eatFood(int hungerAmount, int hpAmount) {
        // With maxHp 100 the threshold is 10: hp 8 with 5 gives 13, while hp 30 with 5 stays 30.
        // Hunger is restored either way.
        int max = maxHp;
        int minimum = max * 10 / 100;
        int current = hp;
        if ((current < hpAmount || current < minimum) && (hp = current + hpAmount) > max) {
            hp = max;
        }
        restoreHunger(hungerAmount);
    }

    int tryEquipLegs(DungeonCard card) {
        if (card.data.type == 6) {
            if (slotLegs != null) {
                int freeSlot = findEmptySlot();
                if (freeSlot >= 0) {
                    slots[freeSlot] = slotLegs;
                    detachLegs(false);
                    equipLegs(card);
                    return 1;
                }
                return 0;
            }
            equipLegs(card);
            return 1;
        }
        return -1;
    }

    DungeonCard equipWeapon(DungeonCard card) {
        return swapWeapon(card, true);
    }

    /**
     * Same as detachWeapon, for the boots slot.
     */
    DungeonCard detachBoots(boolean refreshWeight) {
        DungeonCard old = slotBoots;
        if (old != null) {
            if (refreshWeight) {
                adjustWeight(-old.getValue());
            }
            removeCardEffects(slotBoots);
            slotBoots = null;
        }
        return old;
    }

    /**
     * Mirror of restoreHunger for thirst, with its own sound and HUD refresh.
     */
    void restoreThirst(int amount) {
        float current = thirst;
        if (current <= 0.0F && hunger > 0.0F) {
            penaltyTimer = 0L;
        }
        if ((thirst = current + amount) > 100.0F) {
            thirst = 100.0F;
        }
        Game.instance.applyZoom(Game.instance.soundDrink);
        Game.instance.renderer.refreshThirst();
    }

    /**
     * Same as tryEquipCharm for type 29 cards in the weapon slot.
     */
    int tryEquipWeapon(DungeonCard card) {
        if (card.data.type == 29) {
            if (slotWeapon != null) {
                int freeSlot = findEmptySlot();
                if (freeSlot >= 0) {
                    slots[freeSlot] = slotWeapon;
                    detachWeapon(false);
                    equipWeapon(card);
                    return 1;
                }
                return 0;
            }
            equipWeapon(card);
            return 1;
        }
        return -1;
    }

    /**
     * Same stat and weight handling as swapAmulet, for the weapon slot.
     */
    DungeonCard swapWeapon(DungeonCard card, boolean consume) {
        DungeonCard old = slotWeapon;
        slotWeapon = card;
        if (consume) {
            addCardStats(card, -1);
            adjustWeight(card.getValue());
        } else {
            addCardStats(card, 0);
            addWeight(card.getValue());
        }
        return old;
    }

    DungeonCard removeBody() {
        return detachBody(true);
    }

    /**
     * Equips the first stored card whose type equals kind, matching only when kind is 18. Carried
     * weight ends unchanged: equipping adds the card's weight and clearing its store slot takes it
     * off. It returns 1 at the first match even when the hand could not take the card.
     */
    int equipMapFromSlots(int kind) {
        for (int i = 0; i < 28; i++) {
            DungeonCard card = slots[i];
            if (card != null) {
                int type = card.data.type;
                if (type == kind && type == 18) {
                    if (tryEquipHand(card) > 0) {
                        adjustWeight(-slots[i].getValue());
                        slots[i] = null;
                    }
                    return 1;
                }
            }
        }
        return 0;
    }

    /**
     * Deals damage directly, without resistance or the stat cuts of computeDamage.
     */
    boolean takeDamage(int damage) {
        return applyDamage(damage);
    }

    DungeonCard equipOffhand(DungeonCard card) {
        return swapOffhand(card, true);
    }

    /**
     * Removes the body card's stats with factor -4 and rebuilds the ranges and moveSpeed once the
     * slot is empty.
     */
    DungeonCard detachBody(boolean refreshWeight) {
        DungeonCard old = slotBody;
        if (old != null) {
            if (refreshWeight) {
                adjustWeight(-old.getValue());
            }
            removeCardStats(slotBody, -4);
            slotBody = null;
            recalcMoveStats();
        }
        return old;
    }

    /**
     * Looks one level into containers: 9 entries for ComboBlock, 6 for SlotGroup3.
     */
    boolean hasItem(int itemId) {
        for (int i = 0; i < 28; i++) {
            DungeonCard card = slots[i];
            if (card != null) {
                if (card.mode == itemId) {
                    return true;
                }
                if (card instanceof ComboBlock) {
                    ComboBlock container = (ComboBlock) card;
                    for (int j = 0; j < 9; j++) {
                        DungeonCard inner = container.children[j];
                        if (inner != null && inner.mode == itemId) {
                            return true;
                        }
                    }
                } else if (card instanceof SlotGroup3) {
                    SlotGroup3 container = (SlotGroup3) card;
                    for (int j = 0; j < 6; j++) {
                        DungeonCard inner = container.slots[j];
                        if (inner != null && inner.mode == itemId) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Sums the primary and secondary rolls, each cut by its own stat, then takes resistance
     * percent off: 10 with resistance 50 gives 5. The effect in rec.count is applied before the
     * damage, even when the damage is 0, and returns true if the hit kills.
     */
    boolean receiveHit(SpawnRecord rec) {
        int type = rec.type;
        int damage;
        if (type > 0) {
            damage = computeDamage(type, rec.x, rec.y);
            int type2 = rec.subtype;
            if (type2 > 0) {
                damage += computeDamage(type2, rec.subX, rec.subY);
            }
            int reduction = resistance;
            if (reduction > 0) {
                damage -= reduction * damage / 100;
                if (damage < 0) {
                    damage = 0;
                }
            }
        } else {
            damage = 0;
        }
        int effectId = rec.count;
        if (effectId > 0) {
            addEffect(effectId, rec.value);
        }
        recordDamage(damage);
        if ((hp -= damage) <= 0) {
            onDeath();
            hp = 0;
            deck.slotFinished(this);
            Game.instance.renderer.onRemoved(this);
            return true;
        }
        return false;
    }

    /**
     * Same reach bookkeeping as swapChest, for the offhand slot.
     */
    DungeonCard swapOffhand(DungeonCard card, boolean consume) {
        DungeonCard old = slotOffhand;
        slotOffhand = card;
        int k = card.data.count;
        int l = card.data.limit;
        reachX += k;
        reachY += l;
        offhandReachX = k;
        offhandReachY = l;
        if (consume) {
            adjustWeight(card.getValue());
        }
        return old;
    }

    /**
     * Returns the lowest empty store index, or -1 when all 28 are taken.
     */
    int findEmptySlot() {
        for (int i = 0; i < 28; i++) {
            if (slots[i] == null) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Keeps at most one 4104 effect: a repeat only extends its time to the longer value. A new one
     * adds 50 to resistance for as long as it stays.
     */
    void addFortune(int duration) {
        int count = effects.size();
        for (int i = 0; i < count; i++) {
            RetryPolicy effect = (RetryPolicy) effects.get(i);
            if (effect.code == 4104) {
                if (duration > effect.value) {
                    effect.value = duration;
                }
                return;
            }
        }
        BonusItem bonus = new BonusItem(4104, duration);
        bonus.amount = 50;
        resistance += 50;
        fortuneItemCount++;
        effects.add(bonus);
    }

    DungeonCard equipCharm(DungeonCard card) {
        return swapCharm(card, true);
    }

    /**
     * Rebuilds both attack thresholds; see updateAttackThresholds.
     */
    void addAttackBonus(int value) {
        attackBonus += value;
        updateAttackThresholds();
    }

    DungeonCard takeCharm() {
        if (slotCharm != null) {
            return removeCharm();
        }
        return null;
    }

    /**
     * Unlike setSlotCharge, the recovery lasts a fixed 1000 ms regardless of moveSpeed.
     */
    void startShortCharge(int value) {
        Game.instance.renderer.setSlotCharge(slotIndex, value);
        recoverTimer = 1000;
    }

    DungeonCard swapCharm(DungeonCard card, boolean consume) {
        DungeonCard old = slotCharm;
        slotCharm = card;
        if (consume) {
            addCardStats(card, -1);
            adjustWeight(card.getValue());
        } else {
            addCardStats(card, 0);
            addWeight(card.getValue());
        }
        return old;
    }

    /**
     * carryFactor 25 gives 800; see scaledPercent.
     */
    void recalcCarryLimit() {
        baseCarryLimit = scaledPercent(1000, carryFactor);
    }

    DungeonCard takeOffhand() {
        if (slotOffhand != null) {
            return removeOffhand();
        }
        return null;
    }

    /**
     * Keeps at most one 4096 effect: a repeat only extends its time. A new one adds 100 to statB,
     * which raises both the type 5 damage cut and the chance to block type 256 effects.
     */
    void addBonusItem(int duration) {
        int count = effects.size();
        for (int i = 0; i < count; i++) {
            RetryPolicy effect = (RetryPolicy) effects.get(i);
            if (effect.code == 4096) {
                if (duration > effect.value) {
                    effect.value = duration;
                }
                return;
            }
        }
        BonusItem bonus = new BonusItem(4096, duration);
        bonus.amount = 100;
        statB += 100;
        bonusItemCount++;
        effects.add(bonus);
    }

    DungeonCard equipFeet(DungeonCard card) {
        return swapFeet(card, true);
    }

    /**
     * moveSpeed is refreshed at once, since it uses the carry base unless a type 4 body card is
     * worn.
     */
    void addCarryFactor(int value) {
        carryFactor += value;
        recalcCarryLimit();
        updateMoveSpeed();
    }

    DungeonCard takeShield() {
        if (slotShield != null) {
            return removeShield();
        }
        return null;
    }

    /**
     * Same as tryEquipCharm for type 1 cards in the body slot.
     */
    int tryEquipBody(DungeonCard card) {
        if (card.data.type == 1) {
            if (slotBody != null) {
                int freeSlot = findEmptySlot();
                if (freeSlot >= 0) {
                    slots[freeSlot] = slotBody;
                    detachBody(false);
                    equipBody(card);
                    return 1;
                }
                return 0;
            }
            equipBody(card);
            return 1;
        }
        return -1;
    }

    /**
     * Same reach bookkeeping as swapChest, for the feet slot.
     */
    DungeonCard swapFeet(DungeonCard card, boolean consume) {
        DungeonCard old = slotFeet;
        slotFeet = card;
        int k = card.data.count;
        int l = card.data.limit;
        reachX += k;
        reachY += l;
        feetReachX = k;
        feetReachY = l;
        if (consume) {
            adjustWeight(card.getValue());
        }
        return old;
    }

    /**
     * Bonus 50 gives a miss threshold of 10 and a critical threshold of 95 - 2 = 93; bonus 200
     * gives 0 and 85.
     */
    void updateAttackThresholds() {
        int bonus = attackBonus + statusBonus;
        attackThresholds[0] = remainingPercent(20, bonus);
        attackThresholds[1] = clampedPercent(95, 5, bonus);
    }

    DungeonCard takeFeet() {
        if (slotFeet != null) {
            return removeFeet();
        }
        return null;
    }

    /**
     * Same as tryEquipCharm for type 28 cards in the boots slot.
     */
    int tryEquipBoots(DungeonCard card) {
        if (card.data.type == 28) {
            if (slotBoots != null) {
                int freeSlot = findEmptySlot();
                if (freeSlot >= 0) {
                    slots[freeSlot] = slotBoots;
                    detachBoots(false);
                    equipBoots(card);
                    return 1;
                }
                return 0;
            }
            equipBoots(card);
            return 1;
        }
        return -1;
    }

    DungeonCard equipShield(DungeonCard card) {
        return swapShield(card, true);
    }

    DungeonCard takeChest() {
        if (slotChest != null) {
            return removeChest();
        }
        return null;
    }

    /**
     * The new base goes through the settings multiplier and hungerPct at once.
     */
    void setBaseHungerRate(float v) {
        baseHungerRate = v;
        updateHungerRate();
    }

    /**
     * Same stat and weight handling as swapAmulet, for the shield slot.
     */
    DungeonCard swapShield(DungeonCard card, boolean consume) {
        DungeonCard old = slotShield;
        slotShield = card;
        if (consume) {
            addCardStats(card, -1);
            adjustWeight(card.getValue());
        } else {
            addCardStats(card, 0);
            addWeight(card.getValue());
        }
        return old;
    }

    /**
     * A 10000 ms gate: tryRestart succeeds only once the countdown has reached 0 and then restarts
     * it.
     */
    class ExpiryTimer {
        Countdown countdown = new Countdown();

        boolean tryRestart() {
            Countdown timer = countdown;
            // A countdown at 0 opens the gate and restarts it; any time left keeps it shut.
            if (timer.remaining <= 0) {
                timer.remaining = 10000;
                return true;
            }
            return false;
        }

        void tick(long delta) {
            Countdown timer = countdown;
            int left = timer.remaining;
            // Counts down in ms and stops at 0 so tryRestart sees an exact 0.
            if (left > 0 && (timer.remaining = (int) (left - delta)) <= 0) {
                timer.remaining = 0;
            }
        }
    }

    /**
     * Holds the ms left; a new one starts at 0, so the first tryRestart succeeds.
     */
    class Countdown {
        int remaining;
    }
}
