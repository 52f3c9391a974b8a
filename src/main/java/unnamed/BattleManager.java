/*
 * Simulates a turn-based battle round on the client and encodes the outcome as packets shaped like
 * server replies. setupFighters stores fighter objects for the hero, the optional pet and the
 * opposing cards, and runBattleRound uses them. Each round it builds a turn order, writes
 * round-start effect records, runs each fighter's command through buildFighterAction, then writes
 * round-end effect records. The records are concatenated into an action packet prefixed by
 * actionSeq, returned with the result packet set by checkBattleEnd and a status packet. Effects
 * live as Object[] entries {definition, value, turns, saved original}: stateList1 holds pending
 * entries, stateList2 timed active ones, stateList3 ticking ones, and stateList4 passive
 * definitions.
 */
package unnamed;

import com.ea.product.CommandListener2;
import com.ea.product.MainMIDlet;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * All battle state is held in static fields, so only one battle is simulated at a time.
 * setupFighters must run before runBattleRound, because runBattleRound dereferences allyTeam and
 * heroFighter.
 */
public final class BattleManager {
    /**
     * Assigned only inside checkBattleEnd, when an end condition is found. runBattleRound returns
     * it as the second packet.
     */
    public static Packet battlePacket = null;

    /**
     * Fighter objects the hero and pet fight against. buildFighterAction receives this array as
     * its enemies, and their own turns come from createTargetPacket aimed at the hero or pet. Slot
     * i is reset whenever slot i of runBattleRound's enemies array is non-null, so both arrays
     * must line up.
     */
    private static Npc allyTeam[];
    /**
     * Hero fighter object used for every hero calculation. findAlly returns it for any fighter
     * named "role".
     */
    private static Npc heroFighter;
    /**
     * Null when setupFighters got no pet and no mount has been passed yet. Rebuilt from the mount
     * when its stat3 is 1, which command 2311 sets.
     */
    private static Npc petFighter;
    // 2311 指令读到的伙伴 id, 回合结束时写出
    private static int pendingSummonId = 0;

    /**
     * Number of records written to the current action stream. runBattleRound writes it as the
     * first short of the action packet, then resets it to zero.
     */
    private static int actionSeq;

    /**
     * Every record writer calls this after emitting its bytes, so the count stays equal to the
     * number of records in the chunks.
     */
    private static void nextSeq() {
        ++actionSeq;
    }

    /**
     * Drops only the fighter objects. pendingSummonId, actionSeq and battlePacket keep their
     * values.
     */
    public static void clearFighters() {
        allyTeam = null;
        heroFighter = null;
        petFighter = null;
    }

    /**
     * cardTeam sets the length of allyTeam, and the hero must not be null because it is
     * dereferenced. Each stored fighter is the result of copyInto(null) on the argument.
     */
    public static void setupFighters(Npc[] cardTeam, Npc hero, Npc pet) {
        // Null slots in cardTeam stay null here, and every later loop over allyTeam skips them.
        allyTeam = new Npc[cardTeam.length];

        for(int i = 0; i < cardTeam.length; ++i) {
            if(cardTeam[i] != null) {
                allyTeam[i] = cardTeam[i].copyInto((Npc)null);
            }
        }

        heroFighter = hero.copyInto((Npc)null);
        if(pet != null) {
            petFighter = pet.copyInto((Npc)null);
            // Puts the pet's "zx"/"cjzx" passives into stateList1 so they are flushed by the first
            // writeFighterState call of the battle.
            applyAutoSkills(petFighter);
        }

    }

    /**
     * Runs one round. commands[0] is the hero's command and commands[1] the pet's. The lead flags
     * push the hero or pet ahead of the speed order. enemies is read only to tell which allyTeam
     * slots to reset. Returns {action, battlePacket, statusPacket}, and statusPacket is null once
     * the battle has ended.
     */
    public static Packet[] runBattleRound(Npc mount, Npc[] enemies, Packet[] commands, int[] leadFlags, int[] extraLeadFlags, int heroLead){
        // Fighter count written at the head of the status packet: 1 for the hero, plus one per
        // non-null enemy slot, plus one when a mount is passed. Two enemies and a mount give 4.
        int seq = 1;

        for(int i = 0; i < enemies.length; ++i) {
            if(enemies[i] != null) {
                ++seq;
                allyTeam[i].resetState();
            }
        }

        heroFighter.resetState();
        if(mount != null) {
            ++seq;
            // If no pet was given to setupFighters, the first round with a mount builds the pet
            // from it and applies its auto skills.
            if(petFighter == null) {
                petFighter = mount.copyInto((Npc)null);
                applyAutoSkills(petFighter);
            }

            // Command 2311 set stat3 on the previous pet. The pet is rebuilt from the mount, so
            // its effect lists start over.
            if(petFighter.stat3 == 1) {
                petFighter = null;
                petFighter = mount.copyInto((Npc)null);
                applyAutoSkills(petFighter);
            }

            petFighter.resetState();
        }

        // Fighters forced to act first, kept in the order the flags are checked: leadFlags, then
        // extraLeadFlags, then heroLead. The queued booleans keep these fighters out of the speed
        // sort below.
        Vector actionOrder = new Vector();
        boolean heroQueued = false;
        boolean petQueued = false;
        if(leadFlags[0] != 0) {
            heroQueued = true;
            actionOrder.addElement(heroFighter);
        }

        if(leadFlags[1] != 0) {
            petQueued = true;
            actionOrder.addElement(petFighter);
        }

        if(extraLeadFlags[0] != 0) {
            heroQueued = true;
            actionOrder.addElement(heroFighter);
        }

        if(extraLeadFlags[1] != 0) {
            petQueued = true;
            actionOrder.addElement(petFighter);
        }

        if(heroLead != 0) {
            heroQueued = true;
            actionOrder.addElement(heroFighter);
        }

        // Opposing cards sorted fastest first by "sd". The newcomer's speed is cut to 95% plus a
        // small random term before it is compared with the full speeds already placed.
        Vector speedOrder = new Vector();

        int rand;
        // The label lets the inner loop move on to the next card as soon as the current one is
        // placed.
        nextEnemy:
        for(int i = 0; i < allyTeam.length; ++i) {
            if(allyTeam[i] != null) {
                if(speedOrder.size() == 0) {
                    speedOrder.addElement(allyTeam[i]);
                } else {
                    // Example: a card with sd 200 gets (19000 + r) / 100, which is 190 for any r
                    // from 0 to 9. In a queue with sd [300, 150], 300 ≥ 190 and is not last, so
                    // the loop continues. 150 < 190, so the card is inserted at index 1.
                    rand = (allyTeam[i].getInt2("sd") * 95 + RectUtil.nextRandom(10)) / 100;

                    for(int j = 0; j < speedOrder.size(); ++j) {
                        Npc other = (Npc)speedOrder.elementAt(j);
                        if(other.getInt2("sd") >= rand) {
                            // The newcomer is appended only if even the last entry was at least as
                            // fast as it.
                            if(j == speedOrder.size() - 1) {
                                speedOrder.addElement(allyTeam[i]);
                                continue nextEnemy;
                            }
                        } else {
                            speedOrder.insertElementAt(allyTeam[i], j);
                            continue nextEnemy;
                        }
                    }
                }
            }
        }

        // The hero is placed before the first entry whose sd does not exceed its jittered speed,
        // so ties go to the hero. If speedOrder is empty the loop never runs; checkBattleEnd also
        // counts zero enemies as all down.
        if(!heroQueued) {
            for(int i = 0; i < speedOrder.size(); ++i) {
                GameObject item = (GameObject)speedOrder.elementAt(i);
                // The hero's speed is rolled again at each comparison, so each position gets a
                // fresh random term.
                rand = (heroFighter.getInt2("sd") * 95 + RectUtil.nextRandom(10)) / 100;
                if(rand >= item.getInt2("sd")) {
                    speedOrder.insertElementAt(heroFighter, i);
                    break;
                }

                if(i == speedOrder.size() - 1) {
                    speedOrder.addElement(heroFighter);
                    break;
                }
            }
        }

        // The pet is placed after the hero, with the same rule, into a queue that may already hold
        // the hero.
        if(petFighter != null && !petQueued) {
            for(int i = 0; i < speedOrder.size(); ++i) {
                GameObject item = (GameObject)speedOrder.elementAt(i);
                rand = (petFighter.getInt2("sd") * 95 + RectUtil.nextRandom(10)) / 100;
                if(rand >= item.getInt2("sd")) {
                    speedOrder.insertElementAt(petFighter, i);
                    break;
                }

                if(i == speedOrder.size() - 1) {
                    speedOrder.addElement(petFighter);
                    break;
                }
            }
        }

        // Forced actors come first, then the speed queue. The same order drives the start pass,
        // the action loop and the end pass.
        Vector roundOrder = new Vector();

        for(int i = 0; i < actionOrder.size(); ++i) {
            roundOrder.addElement(actionOrder.elementAt(i));
        }

        for(int i = 0; i < speedOrder.size(); ++i) {
            roundOrder.addElement(speedOrder.elementAt(i));
        }

        // Each element is one byte array of records. The arrays are joined in order into the
        // action packet after actionSeq.
        Vector chunks = new Vector();
        try {
            for(int i = 0; i < roundOrder.size(); ++i) {
                ByteArrayOutputStream barr = new ByteArrayOutputStream();
                DataOutputStream doStream = new DataOutputStream(barr);
                Npc npc = (Npc)roundOrder.elementAt(i);
                // Only living fighters whose stat1, stat2, stat12 and stat3 are all different from
                // 1 get round-start processing.
                if(npc != null && npc.getHp() > 0 && npc.stat1 != 1 && npc.stat2 != 1 && npc.stat12 != 1 && npc.stat3 != 1) {
                    // Passives with event "start" are queued first, so the writeFighterState flush
                    // right after includes them.
                    triggerEvents(npc, npc, npc, "start");
                    writeFighterState(doStream, npc);
                    // The pending stateList1 entries are flushed before the timed stateList2
                    // entries tick, so an effect added this turn is already in stateList2 when the
                    // tick runs.
                    writeStartEffects(doStream, npc);
                    // close flushes the DataOutputStream, so toByteArray holds every byte written.
                    doStream.close();
                    chunks.addElement(barr.toByteArray());
                }
            }
        } catch (Exception e) {
            ConsoleForm.logError("回合开始刷新buf", e);
        }

        // 战斗结束时停止行动
        for(int i = 0; i < roundOrder.size() && !checkBattleEnd(heroFighter, petFighter, allyTeam); ++i) {
            // roundOrder may hold a fighter object that is not the one kept in the fields.
            // findAlly maps it by name, or by facing for cards.
            Npc npc = findAlly((Npc)roundOrder.elementAt(i));
            // Besides HP and the stat flags, stat15 skips a fighter this round; applyEffect sets
            // it when an "fh" effect restores HP.
            if(npc != null && npc.getHp() > 0 && !npc.isBusy(BattleScene.getUnitRole(npc)) && npc.stat1 != 1 && npc.stat2 != 1 && npc.stat3 != 1 && npc.stat12 != 1 && npc.stat15 != 1) {
                // The pet and hero act on the client commands passed in. Every other fighter gets
                // an attack command built by createTargetPacket.
                if(npc.isNamed("pet")) {
                    commands[1].bundle.reparse();
                    chunks.addElement(buildFighterAction(commands[1], petFighter, heroFighter, petFighter, allyTeam));
                } else if(npc.isNamed("role")) {
                    commands[0].bundle.reparse();
                    chunks.addElement(buildFighterAction(commands[0], heroFighter, heroFighter, petFighter, allyTeam));
                } else {
                    Packet command = createTargetPacket(npc, allyTeam, heroFighter, petFighter);
                    command.bundle.reparse();
                    chunks.addElement(buildFighterAction(command, npc, heroFighter, petFighter, allyTeam));
                }
            }
        }

        // A revive skill puts the new HP in stat9 instead of HP. Applying it only after every
        // action keeps the revived fighter skipped for the rest of this round. A stat9 of 0 is
        // read as no pending revive.
        if(heroFighter.stat9 != 0) {
            heroFighter.setInt("hp", heroFighter.stat9);
            heroFighter.stat9 = 0;
        }

        if(petFighter != null && petFighter.stat9 != 0) {
            petFighter.setInt("hp", petFighter.stat9);
            petFighter.stat9 = 0;
        }

        // Round-end ticking, unlike the start pass, has no null or HP check. writeEndEffects
        // itself clears the lists of dead "mnst" fighters.
        try {
            for(int i = 0; i < roundOrder.size(); ++i) {
                ByteArrayOutputStream barr = new ByteArrayOutputStream();
                DataOutputStream doStream = new DataOutputStream(barr);
                Npc npc = (Npc)roundOrder.elementAt(i);
                if(npc.stat1 != 1 && npc.stat3 != 1 && npc.stat2 != 1) {
                    writeEndEffects(doStream, npc);
                    chunks.addElement(barr.toByteArray());
                }
            }
        } catch (Exception e) {
            ConsoleForm.logError("回合结束刷新buf", e);
        }

        Packet statusPacket = null;
        // The action packet carries actionSeq as a short, then the raw chunks in order.
        Packet action = MainMIDlet.connection.createPacket((byte)9, (byte)-2);

        try {
            action.writeShort(actionSeq);

            for(int index = 0; index < chunks.size(); ++index) {
                action.writeRaw((byte[])chunks.elementAt(index));
            }

            action.bundle.reparse();
            // Resetting here makes the next round's count start at zero even if the battle goes
            // on.
            actionSeq = 0;
            // This call may create battlePacket as a side effect. The status packet is built only
            // while the battle continues.
            if(!checkBattleEnd(heroFighter, petFighter, allyTeam)) {
                statusPacket = MainMIDlet.connection.createPacket((byte)9, (byte)-4);
                statusPacket.writeShort(seq);
                writeFighterInfo(statusPacket, heroFighter);
                if(petFighter != null) {
                    // A companion called by command 2311 is reported in the pet's slot, taking
                    // over the pet's facing. Its HP and MP are saved through updateRecord before
                    // the id is cleared.
                    if(pendingSummonId != 0) {
                        Ghost summon = (Ghost)Player.mainPlayer.companions.get(new Integer(pendingSummonId));
                        summon.facing = petFighter.facing;
                        writeFighterInfo(statusPacket, summon);
                        updateRecord(summon.getId(), summon.getHp(), summon.getMp());
                        pendingSummonId = 0;
                    } else if(mount != null) {
                        writeFighterInfo(statusPacket, petFighter);
                        updateRecord(petFighter.getId(), petFighter.getHp(), petFighter.getMp());
                    }
                }

                for(int index = 0; index < allyTeam.length; ++index) {
                    if(allyTeam[index] != null) {
                        writeFighterInfo(statusPacket, allyTeam[index]);
                    }
                }

                statusPacket.bundle.reparse();
            }
        } catch (Exception e) {
            ConsoleForm.logError("写信息出错", e);
        }

        // The fixed order lets callers tell the three packets apart; battlePacket and statusPacket
        // may be null.
        return new Packet[]{action, battlePacket, statusPacket};
    }

    // 找到本回合对应的战斗副本
    private static Npc findAlly(Npc fighter) {
        if(fighter.isNamed("role")) {
            return heroFighter;
        } else if(fighter.isNamed("pet")) {
            return petFighter;
        } else {
            for(int i = 0; i < allyTeam.length; ++i) {
                Npc copy;
                if((copy = allyTeam[i]) != null && fighter.facing == copy.facing) {
                    return allyTeam[i];
                }
            }

            return null;
        }
    }

    // 构建回合
    private static byte[] buildFighterAction(Packet pack, Npc actor, Npc hero, Npc pet, Npc[] enemies) {
        ByteArrayOutputStream barr = new ByteArrayOutputStream();
        DataOutputStream doStream = new DataOutputStream(barr);

        try {
            int code = pack.getCommand();
            // applyEffect sets lastId for a "zdgj" effect to the facing of the fighter carrying
            // that effect, which forces a plain attack on it.
            if(actor.lastId != -1) {
                Npc target = null;

                // The first non-null slot decides. If that enemy is dead, lastId moves to the
                // first living enemy. Example: slots [A dead, B alive] with lastId = A.facing
                // becomes B.facing, and B is found.
                for(int i = 0; i < enemies.length; ++i) {
                    if(enemies[i] != null) {
                        if(enemies[i].getHp() <= 0) {
                            for(int j = 0; j < enemies.length; ++j) {
                                if(enemies[j] != null && enemies[j].getHp() > 0) {
                                    actor.lastId = enemies[j].facing;
                                    break;
                                }
                            }
                        }

                        if((target = findTargetById(actor.lastId, enemies)) != null) {
                            break;
                        }
                    }
                }

                if(target != null && target.getHp() > 0) {
                    writeAttackRound(doStream, actor, target, hero, pet, enemies);
                }

                // The forced target lasts for a single action.
                actor.lastId = -1;
                return barr.toByteArray();
            }

            // stat10 comes from a "stop" effect. The turn only flushes the actor's pending
            // effects, and the flag is cleared so the next turn plays normally.
            if(actor.stat10 == 1) {
                writeFighterState(doStream, actor);
                actor.stat10 = 0;
                return barr.toByteArray();
            }

            // stat14 blocks the roll while it is 1; buildEffectEntry also sets it for "zx"/"cjzx".
            // Chances by zc: up to 20 leaves on a roll below 45, 21 to 40 below 15, 41 to 60 below
            // 5. Leaving sets stat2 and writes the same flag record as a successful flee.
            if(actor.isNamed("pet") && actor.getInt2("zc") <= 60 && actor.stat14 == 0) {
                int zc = actor.getInt2("zc");
                int roll = RectUtil.nextRandom(100);
                actor.stat14 = 1;
                if(zc <= 20 && 45 > roll) {
                    actor.stat2 = 1;
                    writeFlag(doStream, actor.facing, (byte)1);
                    return barr.toByteArray();
                }

                if(zc > 20 && zc <= 40 && 15 > roll) {
                    actor.stat2 = 1;
                    writeFlag(doStream, actor.facing, (byte)1);
                    return barr.toByteArray();
                }

                if(zc > 40 && zc <= 60 && 5 > roll) {
                    actor.stat2 = 1;
                    writeFlag(doStream, actor.facing, (byte)1);
                    return barr.toByteArray();
                }
            }

            // Each case reads its own fields from the command in a fixed order. An unknown code
            // writes nothing.
            switch(code) {
            // 攻击
            case 2306: {
                // The first byte is skipped. The second is a target index for pickSkillTarget: 9
                // and above pick enemies[index - 9], below 4 the hero, otherwise the pet.
                pack.readByte();
                // 敌方的下标
                short index = (short)pack.readByte();
                if(index >= 0) {
                    writeAttackRound(doStream, actor, pickSkillTarget(index, hero, pet, enemies), hero, pet, enemies);
                }
                break;
            }
            // Layout: side byte (0 = hero, else pet), skill id int, target facing short. Casting
            // first removes the caster's stealth entries.
            case 2307: {
                byte side = pack.readByte();
                int skillId = pack.readInt();
                short targetId = pack.readShort();
                Npc caster = side == 0?hero:pet;
                writeFighterEffects(doStream, caster);
                ItemInfo skill;
                if(caster.isNamed("role")) {
                    // Heroes take the skill from the player's item bag and pets from their own
                    // skill map. A missing id makes the cast throw, which the catch below logs.
                    skill = (ItemInfo)((ItemInfo)Player.mainPlayer.itemBag.get(new Integer(skillId))).copy((GameObject)null);
                } else {
                    skill = (ItemInfo)((ItemInfo)((Ghost)pet).getSkillMap().get(new Integer(skillId))).copy((GameObject)null);
                }

                // The first named skill needs HP at or below 40% of max, and the second needs HP
                // below 30%. Otherwise the turn ends after the stealth removal. Example: max 1000
                // and HP 450 is above 400, so the first is skipped.
                if("玉石俱焚".equals(skill.getName()) && caster.getHp() > caster.getMaxHp() * 40 / 100
                        || "血性狂暴".equals(skill.getName()) && caster.getHp() < caster.getMaxHp() * 30 / 100) {
                    break;
                }

                // "zylx" picks the resolution: "wuli" physical, "magic" area damage, "fsfz" status
                // only, "cure" healing, "reliv" revive. Any other value writes nothing more.
                String zylx = skill.getString2("zylx");
                if("wuli".equals(zylx)) {
                    writeBoundSkill(doStream, caster, targetId, skill, enemies);
                    break;
                }
                if("magic".equals(zylx)) {
                    writeAreaSkill(doStream, caster, targetId, skill, enemies);
                    break;
                }
                if("fsfz".equals(zylx)) {
                    writeTargetedSkill(doStream, caster, targetId, skill, enemies, hero, pet);
                    break;
                }
                if("cure".equals(zylx)) {
                    writeHealSkill(doStream, caster, targetId, skill, hero, pet);
                    break;
                }
                if("reliv".equals(zylx)) {
                    writeSingleTargetSkill(doStream, caster, targetId, skill, hero, pet);
                }
                break;
            }
            // The bag, slot and item id are packed into an int[3] that writeItemUse locates the
            // item with and queues for the result packet.
            case 2308: {
                byte side = pack.readByte();
                // 包裹类型
                short bagIndex = pack.readShort();
                // 包裹中格子
                short slotIndex = pack.readShort();
                // 物品
                int itemId = pack.readInt();
                // 敌方的下标
                short targetIndex = pack.readShort();
                Npc user = side == 0?hero:pet;
                Npc target = pickSkillTarget(targetIndex, hero, pet, enemies);
                writeFighterEffects(doStream, user);
                // 回合使用道具
                writeItemUse(doStream, user, target, new int[]{bagIndex, slotIndex, itemId});
                break;
            }
            // 捕捉
            case 2309: {
                // The index byte uses the same numbering as attack targets, so enemies[index - 9]
                // is the prey.
                short index = (short)pack.readByte();
                Npc prey = enemies[index - 9];
                byte caught;
                if(prey.getHp() <= 0) {
                    caught = 0;
                } else {
                    // Example: hero grade 12 against prey grade 10 gives a gap of 2, so chance is
                    // 80. The capture succeeds when nextRandom(100) is at most 80. A prey of
                    // higher grade gives chance 0.
                    int gradeGap = hero.getGrade3() - prey.getGrade3();
                    int chance = 0;
                    if(gradeGap < 0) {
                        chance = 0;
                    } else if(gradeGap == 0) {
                        chance = 70;
                    } else if(gradeGap > 0 && gradeGap <= 5) {
                        chance = 80;
                    } else if(gradeGap > 5) {
                        chance = 90;
                    }

                    caught = (byte)(chance >= RectUtil.nextRandom(100)?1:0);
                }

                // stat1 = 1 takes the prey out of checkBattleEnd's living count and out of target
                // picking. Caught indices go to actorList for the result packet.
                prey.stat1 = caught;
                if(caught == 1) {
                    BattleScene.current.actorList.addElement(new Integer(index));
                }

                // Each capture attempt costs the actor 10 MP, caught or not, and writes a type 9
                // record.
                actor.setInt("mp", actor.getMp() - 10);
                doStream.writeByte(9);
                doStream.writeShort(actor.facing);
                doStream.writeShort(prey.facing);
                doStream.writeByte(caught);
                nextSeq();
                break;
            }
            // Guard setup. With side 0 the pet's history holds the hero's facing, so in
            // writeAttackRound the hero takes part of the pet's next hit. Otherwise the pet guards
            // the hero and loses its stealth.
            case 2310: {
                byte side = pack.readByte();
                pack.readByte();
                if(side == 0) {
                    pet.history = new int[1];
                    pet.history[0] = hero.facing;
                    break;
                }

                hero.history = new int[1];
                hero.history[0] = pet.facing;
                writeFighterEffects(doStream, pet);
                break;
            }
            case 2311: {
                // Read by runBattleRound to report that companion in the pet's slot. stat3 on the
                // pet makes the next round rebuild the pet from the mount. Writes a type 12
                // record.
                pendingSummonId = pack.readInt();
                if(pet != null) {
                    pet.stat3 = 1;
                }
                doStream.writeByte(12);
                doStream.writeShort(hero.facing);
                doStream.writeByte(1);
                nextSeq();
                break;
            }
            case 2312: {
                byte side = pack.readByte();
                if(side == 0) {
                    // frameCount = 1 makes writeAttackRound cut incoming hits to 60%. Writes a
                    // type 11 record with the fighter's facing.
                    hero.frameCount = 1;
                } else {
                    pet.frameCount = 1;
                }

                int id = side == 0?hero.facing:pet.facing;
                doStream.writeByte(11);
                doStream.writeShort(id);
                nextSeq();
                break;
            }
            // 逃跑
            case 2313: {
                byte side = pack.readByte();
                byte fled;
                // Below grade 20 the flee always succeeds; otherwise it needs nextRandom(100)
                // above 50. stat2 on the hero ends the battle as escaped, and on the pet counts it
                // as down.
                if(Player.mainPlayer.getGrade3() < 20) {
                    fled = 1;
                } else {
                    fled = (byte)(RectUtil.nextRandom(100) > 50?1:0);
                }

                if(fled == 1) {
                    if(side == 0) {
                        hero.stat2 = 1;
                    } else {
                        pet.stat2 = 1;
                        writeFighterEffects(doStream, pet);
                    }
                }

                writeFlag(doStream, side == 0?hero.facing:pet.facing, fled);
                break;
            }
            default:
                break;
            }
        } catch (Exception e) {
            ConsoleForm.logError("单机战斗出错:", e);
        } finally {
            try {
                doStream.close();
            } catch (IOException e) {
            }
        }

        return barr.toByteArray();
    }

    // 按 aim 过滤效果, 按概率取得副本
    private static Vector collectAimedEffects(ItemList effects, String wantedAim) {
        Vector v = new Vector();
        for(ListNode node = effects.first(); node != null; node = node.next()) {
            ActorCloner effect = (ActorCloner)node;
            String aim = effect.getString2("aim");
            if(!"none".equals(aim)) {
                int chance = effect.getInt2("rand");
                if(chance >= RectUtil.nextRandom(100) && wantedAim.equals(aim)) {
                    v.addElement(effect.copy((GameObject)null));
                }
            }
        }

        return v;
    }

    /**
     * Physical skill: hits up to "bound" targets chosen by pickTargets, with the main target
     * first. Each hit rolls its own crit. A surviving victim then gets the skill's "other"
     * effects, an "ny" adjustment and possible combo hits. Killed victims have their lists
     * cleared.
     */
    private static void writeBoundSkill(DataOutputStream doStream, Npc actor, int target,
        ItemInfo ef, Npc[] enemies) throws IOException {
        int bound = ef.getInt2("bound");
        ItemList fe = ef.getEffects();
        triggerEvents(actor, actor, (Npc)null, "skil");
        // The cost is paid and the self buffs queued before any target is checked, so they apply
        // even when every target is gone.
        consumeSkillCost(actor, ef);
        applySkillBuffs(actor, fe, ef.getName());
        Vector hitNpcs = new Vector();
        Vector targetIds = pickTargets(target, bound, enemies);
        Vector hits = new Vector();

        for(int i = 0; i < targetIds.size(); ++i) {
            Integer targetId = (Integer)targetIds.elementAt(i);
            Npc victim;
            if((victim = findTargetById(targetId.intValue(), enemies)) != null) {
                triggerEvents(actor, actor, victim, "skil");
                int damage = computeSkillDamage(actor, victim, ef);
                int crit = 0;
                if(rollAttrChance("wlbj", actor)) {
                    damage = applyBonusRate(damage, actor);
                    crit = 1;
                }

                int dealt = damage;
                // For this named skill a roll above 70 turns dealt into minus half the damage, so
                // the victim's HP goes up. Example: damage 80 gives dealt -40 and a hit entry of
                // +40.
                if("双刃击".equals(ef.getName()) && RectUtil.nextRandom(100) > 70) {
                    dealt = -(dealt / 2);
                }

                int hpAfter = victim.getHp() - dealt;
                victim.setInt("hp", hpAfter);
                if(hpAfter <= 0) {
                    triggerEvents(actor, actor, victim, "kill");
                }

                // 目标ID, 是否暴击, 血量变化, 是否反击, 反击血量变化
                int[] hit = new int[]{victim.facing, crit, -dealt, 0, 0};
                hitNpcs.addElement(victim);
                hits.addElement(hit);
                if(hpAfter > 0) {
                    Vector others = collectAimedEffects(fe, "other");
                    for(int j = 0; j < others.size(); ++j) {
                        Object[] entry;
                        if((entry = buildEffectEntry(actor, victim, (ActorCloner)others.elementAt(j))) != null) {
                            addEffectOnce(victim.stateList1, entry);
                        }
                    }

                    // With an "ny" entry, an actor 5 or more grades above the victim hits for
                    // 150%, and an actor more than 5 below hits for 50%. HP is recomputed from the
                    // adjusted value. Example: dealt 100 at a gap of +10 gives hit[2] = -150, so
                    // HP is raised by 100 and then lowered by 150.
                    if(findEffect(victim.stateList1, "ny", "") != null) {
                        if(actor.getInt2("grade") >= victim.getInt2("grade") + 5) {
                            hit[2] = -(Math.abs(hit[2]) * 150 / 100);
                        } else if(actor.getInt2("grade") + 5 < victim.getInt2("grade")) {
                            hit[2] = -(Math.abs(hit[2]) * 50 / 100);
                        }
                        victim.setInt("hp", victim.getHp() + dealt + hit[2]);
                    }

                    Object[] comboBuf = findEffect(victim.stateList1, "lj", "");
                    // 是否有连击的效果
                    if(comboBuf != null) {
                        // Slot 2 of the "lj" entry gives the number of extra hits. Each extra hit
                        // is a new damage roll, and the loop stops as soon as the victim is down.
                        int comboCount = ((Integer)comboBuf[2]).intValue();

                        for(int j = 0; j < comboCount; ++j) {
                            int comboDamage = computeSkillDamage(actor, victim, ef);
                            int comboCrit = 0;
                            if(rollAttrChance("wlbj", actor)) {
                                comboDamage = applyBonusRate(comboDamage, actor);
                                comboCrit = 1;
                            }

                            int comboHp = victim.getHp() - comboDamage;
                            victim.setInt("hp", comboHp);
                            int[] comboHit = new int[]{victim.facing, comboCrit, -comboDamage, 0, 0};
                            hits.addElement(comboHit);
                            if(comboHp <= 0) {
                                break;
                            }
                        }

                        // Only the first "lj" entry with empty event is removed, so the combo is
                        // spent once.
                        removeEffect(victim.stateList1, "lj", "");
                    }
                } else {
                    victim.clearLists();
                }
            }
        }

        // One action record covers every hit, including combo hits. The following state flushes
        // show the effects queued on the actor and victims.
        writeActionList(doStream, actor.facing, hits, ef.getName());
        writeFighterState(doStream, actor);

        for(int i = 0; i < hitNpcs.size(); ++i) {
            writeFighterState(doStream, (Npc)hitNpcs.elementAt(i));
        }

    }

    // 复活技能
    private static void writeSingleTargetSkill(DataOutputStream doStream, Npc actor, int targetId, ItemInfo skill, Npc hero, Npc pet) throws IOException {
        ItemList effects = skill.getEffects();
        Npc target = targetId == hero.facing?hero:pet;
        if(target.getHp() > 0) {
            return;
        }

        triggerEvents(actor, actor, target, "skil");
        consumeSkillCost(actor, skill);
        applySkillBuffs(actor, effects, skill.getName());
        if(target != null) {
            int renewedHp = skillBaseValue(skill);
            target.stat9 = target.getHp() + renewedHp > target.getMaxHp()?target.getMaxHp():target.getHp() + renewedHp;
            Vector others = collectAimedEffects(effects, "other");

            for(int i = 0; i < others.size(); ++i) {
                Object[] entry;
                if((entry = buildEffectEntry(actor, target, (ActorCloner)others.elementAt(i))) != null) {
                    addEffectOnce(target.stateList1, entry);
                }
            }

            int[] hit = new int[]{targetId, 0, renewedHp};
            Vector hits;
            (hits = new Vector()).addElement(hit);
            // A turn-wait record for the target comes before the skill record.
            writeTurnWait(doStream, targetId);
            writeSkillHits(doStream, actor.facing, hits, skill);
            writeFighterState(doStream, actor);
            writeFighterState(doStream, target);
        }
    }

    // 回合对战己方加血
    private static void writeHealSkill(DataOutputStream doStream, Npc actor, int targetId,
        ItemInfo skill, Npc hero, Npc pet) throws IOException {
        ItemList effects = skill.getEffects();
        String useob = skill.getString2("useob");
        int bound = skill.getInt2("bound");
        triggerEvents(actor, actor, (Npc)null, "skil");
        consumeSkillCost(actor, skill);
        applySkillBuffs(actor, effects, skill.getName());
        Vector targetIds = new Vector();
        Npc[] candidates = null;
        if("own".equals(useob)) {
            (candidates = new Npc[1])[0] = actor;
            targetIds.addElement(new Integer(actor.facing));
        } else if("frien".equals(useob)) {
            (candidates = new Npc[1])[0] = targetId == hero.facing?hero:pet;
            targetIds.addElement(new Integer(targetId));
        } else if("frown".equals(useob)) {
            candidates = new Npc[]{hero, pet};
            targetIds = pickTargets(targetId, bound, candidates);
        }

        Vector npcList = new Vector();
        Vector skillList = new Vector();

        for(int i = 0; i < targetIds.size(); ++i) {
            Integer id = (Integer)targetIds.elementAt(i);
            Npc target;
            // Dead targets are skipped, and the "jl" check below also excludes fighters with a
            // pending "jl" entry.
            if((target = findTargetById(id.intValue(), candidates)) != null && target.getHp() > 0) {
                // Passives with an empty event fire on the healed target before the heal is
                // computed.
                triggerEvents(target, target, actor, "");
                if(findEffect(target.stateList1, "jl", "") == null) {
                    int heal = skillBaseValue(skill);
                    boolean crit = rollAttrChance("fsbj", actor);
                    int critFlag = 0;
                    if(crit) {
                        heal = applyBonusRate(heal, actor);
                        critFlag = 1;
                    }

                    triggerEvents(target, target, target, "bcure");
                    Object[] cureBuf;
                    // A "dps" entry with event "bcure" rescales the heal through scaleByValue.
                    // Example: addt "mul" and value 5000 turn a heal of 200 into 100.
                    if((cureBuf = findEffect(target.stateList1, "dps", "bcure")) != null) {
                        ActorCloner effect = (ActorCloner)cureBuf[0];
                        heal = scaleByValue(effect, heal);
                    }

                    int healed = heal;
                    // The heal is capped at max HP, but the record reports the full healed amount.
                    target.setInt("hp", target.getHp() + healed > target.getMaxHp()?target.getMaxHp():target.getHp() + healed);
                    Vector others = collectAimedEffects(effects, "other");

                    for(int j = 0; j < others.size(); ++j) {
                        Object[] entry;
                        if((entry = buildEffectEntry(actor, target, (ActorCloner)others.elementAt(j))) != null) {
                            addEffectOnce(target.stateList1, entry);
                        }
                    }

                    int[] hit = new int[]{id.intValue(), critFlag, healed};
                    npcList.addElement(target);
                    skillList.addElement(hit);
                }
            }
        }

        writeSkillHits(doStream, actor.facing, skillList, skill);
        writeFighterState(doStream, actor);
        for(int i = 0; i < npcList.size(); ++i) {
            writeFighterState(doStream, (Npc)npcList.elementAt(i));
        }

    }

    /**
     * Applies only status effects, with no damage. "useob" picks enemies, self, one friend, or
     * hero and pet. A "cj" entry on a target adds its turn count to each new effect, and a "jsh"
     * entry blocks effects of type "sh".
     */
    private static void writeTargetedSkill(DataOutputStream doStream, Npc actor, int targetId, ItemInfo skill, Npc[] enemies, Npc hero, Npc pet) throws IOException {
        ItemList effects = skill.getEffects();
        String useob = skill.getString2("useob");
        int bound = skill.getInt2("bound");
        triggerEvents(actor, actor, (Npc)null, "skil");
        consumeSkillCost(actor, skill);
        applySkillBuffs(actor, effects, skill.getName());
        Vector targetIds = new Vector();
        Npc[] candidates;
        if("enemy".equals(useob)) {
            candidates = enemies;
            targetIds = pickTargets(targetId, bound, candidates);
        } else if("own".equals(useob)) {
            (candidates = new Npc[1])[0] = actor;
            targetIds.addElement(new Integer(actor.facing));
        } else if("frien".equals(useob)) {
            (candidates = new Npc[1])[0] = targetId == hero.facing?hero:pet;
            targetIds.addElement(new Integer(targetId));
        } else {
            candidates = new Npc[]{hero, pet};
            targetIds = pickTargets(targetId, bound, candidates);
        }

        Vector hitIds = new Vector();
        Vector hitNpcs = new Vector();

        for(int i = 0; i < targetIds.size(); ++i) {
            Integer id = (Integer)targetIds.elementAt(i);
            Npc target;
            if((target = findTargetById(id.intValue(), candidates)) != null) {
                triggerEvents(actor, actor, target, "skil");
                triggerEvents(target, target, target, "");
                Object[] extendBuf = findEffect(target.stateList1, "cj", "");
                Object[] shieldBlock = findEffect(target.stateList1, "jsh", "");
                // The roll is made again for each target, so two targets of one cast can get
                // different effects.
                Vector others = collectAimedEffects(effects, "other");

                for(int j = 0; j < others.size(); ++j) {
                    ActorCloner effect = (ActorCloner)others.elementAt(j);
                    String type = effect.getString2("type");
                    // Example: a "cj" entry with 2 turns and an effect with cd 3 gives a 5-turn
                    // effect. The "cj" entry is removed below after its target's effects are
                    // processed.
                    if(shieldBlock == null || !"sh".equals(type)) {
                        if(extendBuf != null) {
                            // 累加变成更长时间
                            effect.setInt("cd", ((Integer)extendBuf[2]).intValue() + effect.getInt2("cd"));
                        }

                        Object[] entry;
                        if((entry = buildEffectEntry(actor, target, effect)) != null) {
                            addEffectOnce(target.stateList1, entry);
                        }
                    }
                }

                if(extendBuf != null) {
                    removeEffect(target.stateList1, "cj", "");
                }
                hitNpcs.addElement(target);
                hitIds.addElement(id);
            }
        }

        writeSkillTargets(doStream, actor.facing, hitIds, skill);
        writeFighterState(doStream, actor);

        for(int i = 0; i < hitNpcs.size(); ++i) {
            writeFighterState(doStream, (Npc)hitNpcs.elementAt(i));
        }
    }

    // 施放道术处理
    private static void writeAreaSkill(DataOutputStream doStream, Npc actor, int targetId, ItemInfo skill, Npc[] enemies) throws IOException {
        int bound = skill.getInt2("bound");
        ItemList effects = skill.getEffects();
        triggerEvents(actor, actor, (Npc)null, "skil");
        consumeSkillCost(actor, skill);
        applySkillBuffs(actor, effects, skill.getName());
        Vector hitNpcs = new Vector();
        Vector targetIds = pickTargets(targetId, bound, enemies);
        Vector hits = new Vector();

        for(int i = 0; i < targetIds.size(); ++i) {
            Integer id = (Integer)targetIds.elementAt(i);
            Npc target;
            if((target = findTargetById(id.intValue(), enemies)) != null) {
                triggerEvents(actor, actor, target, "skil");
                // Example: power 200, fsfy 100, sprit 50, grade 11 give resist (100 + 100) / 20 =
                // 10, so damage is (20000 - 2000) / 100 = 180. A result of zero or less becomes 1.
                int power = skill.getInt2("fgxs") + skill.getInt2("wgxs") + skill.getInt2("value");
                int scaled = power * 100;
                int resist = (target.getInt2("fsfy") + (target.getInt2("sprit") << 1)) / (actor.getGrade3() + 9);
                int damage = (scaled - resist * power) / 100;
                if(damage <= 0) {
                    damage = 1;
                }

                int critFlag = 0;
                // The crit chance comes from the caster's "fsbj" out of 3000, and the bonus from
                // "bjsh".
                if(rollAttrChance("fsbj", actor)) {
                    damage = applyBonusRate(damage, actor);
                    critFlag = 1;
                }

                int dealt = damage;
                int hpAfter = target.getHp() - dealt;
                target.setInt("hp", hpAfter);
                if(hpAfter <= 0) {
                    target.clearLists();
                    triggerEvents(actor, actor, target, "kill");
                }

                Vector others = collectAimedEffects(effects, "other");

                for(int j = 0; j < others.size(); ++j) {
                    Object[] entry;
                    if((entry = buildEffectEntry(actor, target, (ActorCloner)others.elementAt(j))) != null) {
                        addEffectOnce(target.stateList1, entry);
                    }
                }

                int[] hit = new int[]{id.intValue(), critFlag, -dealt};
                hitNpcs.addElement(target);
                hits.addElement(hit);
            }
        }

        writeSkillHits(doStream, actor.facing, hits, skill);
        writeFighterState(doStream, actor);

        for(int i = 0; i < hitNpcs.size(); ++i) {
            writeFighterState(doStream, (Npc)hitNpcs.elementAt(i));
        }

    }

    /**
     * Flushes the pending list in two passes. Entries with a positive cd and turn count move to
     * stateList2 and show their icon. A fresh "ys" entry, whose turns still equal its cd, is
     * applied at once. The rest are one-off effects that write their change and are applied. Both
     * passes remove entries only after iterating, so no index is skipped.
     */
    private static void writeFighterState(DataOutputStream doStream, Npc fighter) throws IOException {
        Vector handled = new Vector();

        for(int i = 0; i < fighter.stateList1.size(); ++i) {
            Object[] entry = (Object[])fighter.stateList1.elementAt(i);
            ActorCloner effect = (ActorCloner)entry[0];
            int turns = ((Integer)entry[2]).intValue();
            if(effect.getInt2("cd") > 0 && turns > 0) {
                // stateList2 gets a new array holding the same four references, separate from the
                // array still in stateList1 until it is removed.
                Object[] entryCopy = new Object[entry.length];

                for(int j = 0; j < entryCopy.length; ++j) {
                    entryCopy[j] = entry[j];
                }

                // 持续型buf转入stateList2
                addEffectOnce(fighter.stateList2, entryCopy);
                handled.addElement(entry);
                String icon = effect.getString2("icon");
                if(!"".equals(icon)) {
                    writeIconShow(doStream, fighter.facing, icon);
                }

                if("ys".equals(effect.getString2("type")) && effect.getInt2("cd") == turns) {
                    applyEffect(fighter, entry, false);
                }
            }
        }

        for(int i = 0; i < handled.size(); ++i) {
            fighter.stateList1.removeElement(handled.elementAt(i));
        }

        // 即时buf效果
        handled.removeAllElements();
        for(int i = 0; i < fighter.stateList1.size(); ++i) {
            Object[] entry = (Object[])fighter.stateList1.elementAt(i);
            ActorCloner effect = (ActorCloner)entry[0];
            writeStatChange(doStream, effect.getString2("type"),
                    fighter, ((Integer)entry[1]).intValue(), ((Integer)entry[2]).intValue());
            String icon = effect.getString2("icon");
            if(!"".equals(icon)) {
                writeIconShow(doStream, fighter.facing, icon);
            }

            handled.addElement(entry);
            applyEffect(fighter, entry, false);
        }

        for(int i = 0; i < handled.size(); ++i) {
            fighter.stateList1.removeElement(handled.elementAt(i));
        }

    }

    /**
     * Maps an effect type to an attribute-change record. "cs" writes only when no turns remain,
     * "fh" and "cs" add a turn-wait record first, "mp" writes only for a living fighter, and any
     * other type writes nothing.
     */
    private static void writeStatChange(DataOutputStream doStream, String type, Npc fighter, int value, int turnsLeft) throws IOException {
        int id = fighter.facing;
        if(type.equals("cs") && turnsLeft <= 0) {
            writeTurnWait(doStream, id);
            writeAttrDelta(doStream, id, "hp", value);
        } else if(type.equals("fh")) {
            writeTurnWait(doStream, id);
            writeAttrDelta(doStream, id, "hp", value);
        } else if("hp".equals(type) || "cjdu".equals(type) || "gjdu".equals(type)
                || "du".equals(type) || "bfbhp".equals(type)) {
            writeAttrDelta(doStream, id, "hp", value);
        } else if("mp".equals(type) && fighter.getHp() > 0) {
            writeAttrDelta(doStream, id, "mp", value);
        }

    }

    // 回合开始刷新buf
    private static void writeStartEffects(DataOutputStream doStream, Npc actor) throws IOException {
        Vector expired = new Vector();

        for(int i = 0; i < actor.stateList2.size(); ++i) {
            Object[] entry = (Object[])actor.stateList2.elementAt(i);
            ActorCloner effect = (ActorCloner)entry[0];
            if(effect.getString2("event").equals("start")) {
                int turnsLeft = ((Integer)entry[2]).intValue() - 1;
                // turnsLeft is computed from slot 2 but not stored in this pass; the tick loop
                // below does the storing.
                if(turnsLeft <= 0) {
                    expired.addElement(entry);
                }

                int value = ((Integer)entry[1]).intValue();
                writeStatChange(doStream, effect.getString2("type"), actor, value, turnsLeft);
            }
        }

        if(expired.size() > 0) {
            for(int i = 0; i < expired.size(); ++i) {
                Object[] entry = (Object[])expired.elementAt(i);
                ActorCloner effect = (ActorCloner)entry[0];
                String icon = effect.getString2("icon");
                if(effect.getString2("event").equals("start")) {
                    if(!"".equals(icon)) {
                        writeIconHide(doStream, actor.facing, icon);
                    }

                    String type = effect.getString2("type");
                    if(!"stop".equals(type) && !"zdgj".equals(type)) {
                        // "stop" and "zdgj" are applied one last time instead of being restored.
                        // Every other type gets its saved original back.
                        applyEffect(actor, entry, true);
                    } else {
                        applyEffect(actor, entry, false);
                    }
                    actor.stateList2.removeElement(entry);
                    actor.stateList3.removeElement(entry);
                }
            }
            return;
        }

        for(int i = 0; i < actor.stateList2.size(); ++i) {
            Object[] entry = (Object[])actor.stateList2.elementAt(i);
            ActorCloner effect = (ActorCloner)entry[0];
            String type = effect.getString2("type");
            String event = effect.getString2("event");
            if(event.equals("start")) {
                Object[] running;
                // The first tick adds the same array to stateList3, so later ticks find it there
                // and decrement the shared turn slot.
                if((running = findEffect(actor.stateList3, type, event)) == null) {
                    int turns = ((Integer)entry[2]).intValue();
                    entry[2] = new Integer(turns - 1);
                    actor.stateList3.addElement(entry);
                } else {
                    int turns = ((Integer)running[2]).intValue();
                    running[2] = new Integer(turns - 1);
                }

                applyEffect(actor, entry, false);
            }
        }

    }

    // 回合结束刷新buf
    private static void writeEndEffects(DataOutputStream doStream, Npc actor) throws IOException {
        Vector expired = new Vector();
        if(actor.isNamed("mnst") && actor.getHp() <= 0) {
            actor.clearLists();
            return;
        }

        for(int i = 0; i < actor.stateList2.size(); ++i) {
            Object[] entry = (Object[])actor.stateList2.elementAt(i);
            ActorCloner effect = (ActorCloner)entry[0];
            int turnsLeft;
            if((turnsLeft = ((Integer)entry[2]).intValue() - 1) <= 0) {
                expired.addElement(entry);
            }

            int value = ((Integer)entry[1]).intValue();
            writeStatChange(doStream, effect.getString2("type"), actor, value, turnsLeft);
        }

        if(expired.size() > 0) {
            for(int i = 0; i < expired.size(); ++i) {
                Object[] entry = (Object[])expired.elementAt(i);
                ActorCloner effect = (ActorCloner)entry[0];
                String icon = effect.getString2("icon");
                if(!"".equals(icon)) {
                    writeIconHide(doStream, actor.facing, icon);
                }

                String type = effect.getString2("type");
                if(!"stop".equals(type) && !"zdgj".equals(type)) {
                    applyEffect(actor, entry, true);
                } else {
                    applyEffect(actor, entry, false);
                }

                actor.stateList2.removeElement(entry);
                actor.stateList3.removeElement(entry);
            }
            return;
        }

        for(int i = 0; i < actor.stateList2.size(); ++i) {
            Object[] entry = (Object[])actor.stateList2.elementAt(i);
            ActorCloner effect = (ActorCloner)entry[0];
            String type = effect.getString2("type");
            String event = effect.getString2("event");
            Object[] running;
            if((running = findEffect(actor.stateList3, type, event)) == null) {
                int turns = ((Integer)entry[2]).intValue();
                entry[2] = new Integer(turns - 1);
                actor.stateList3.addElement(entry);
            } else {
                int turns = ((Integer)running[2]).intValue();
                running[2] = new Integer(turns - 1);
            }

            applyEffect(actor, entry, false);
        }

    }

    /**
     * Returns the first entry whose type and event both match exactly. Callers pass "" to match
     * entries whose event is the empty string.
     */
    private static Object[] findEffect(Vector v, String name, String ty) {
        for(int i = 0; i < v.size(); ++i) {
            Object[] entry;
            ActorCloner effect;
            if(name.equals((effect = (ActorCloner)(entry = (Object[])v.elementAt(i))[0]).getString2("type")) && ty.equals(effect.getString2("event"))) {
                return entry;
            }
        }

        return null;
    }

    /**
     * Removes only the first match and returns at once, so the enumeration is not used after the
     * Vector changes.
     */
    private static void removeEffect(Vector v, String name, String ty) {
        Enumeration entries = v.elements();

        while(entries.hasMoreElements()) {
            Object[] entry = (Object[])entries.nextElement();
            ActorCloner effect = (ActorCloner)entry[0];
            String type = effect.getString2("type");
            String event = effect.getString2("event");
            if(type.equals(name) && event.equals(ty)) {
                v.removeElement(entry);
                return;
            }
        }

    }

    /*
        要求相同name, ty下只能有一个对象存在
        比对条件(type, event)
    */
    private static void addEffectOnce(Vector v, Object[] effectbak) {
        // The first entry with a given type/event pair stays. A later one is dropped, not merged,
        // and its turns are not refreshed.
        ActorCloner effect = ((ActorCloner)effectbak[0]);
        String name = effect.getString2("type");
        String type = effect.getString2("event");
        boolean absent = true;

        for(int i = 0; i < v.size(); ++i) {
            Object[] obj = (Object[])v.elementAt(i);
            effect = ((ActorCloner)obj[0]);
            String geted_name = effect.getString2("type");
            String geted_type = effect.getString2("event");
            if(geted_name.equals(name) && geted_type.equals(type)) {
                absent = false;
                break;
            }
        }

        if(absent) {
            v.addElement(effectbak);
        }
    }

    /**
     * Builds {definition, value, turns from "cd", saved original or -1}, or null for an unknown
     * type. For a stat type, the value comes from scaling the target's current stat, and the saved
     * original is what applyEffect writes back on restore.
     */
    private static Object[] buildEffectEntry(Npc actor, Npc target, ActorCloner def) {
        String name = def.getString2("type");
        Integer cd = new Integer(def.getInt2("cd"));
        int ty = 0;

        Object[] aa;
        Integer original, scaled;
        if("sd".equals(name)) {
            ty = target.getInt2("sd");
            original = new Integer(ty);
            // Example: sd 150 with addt "mul" and value 12000 gives 180 and the entry {def, 180,
            // cd, 150}. applyEffect sets sd to 180 and later restores 150.
            scaled = new Integer(scaleByValue(def, ty));
            aa = new Object[]{def, scaled, cd, original};
            return aa;
        } else if("wlfy".equals(name)) {
            ty = target.getInt2("wlfy");
            original = new Integer(ty);
            scaled = new Integer(scaleByValue(def, ty));
            aa = new Object[]{def, scaled, cd, original};
            return aa;
        } else if("fsfy".equals(name)) {
            ty = target.getInt2("fsfy");
            original = new Integer(ty);
            scaled = new Integer(scaleByValue(def, ty));
            aa = new Object[]{def, scaled, cd, original};
            return aa;
        } else if("fk".equals(name)) {
            ty = target.getInt2("fk");
            original = new Integer(ty);
            scaled = new Integer(scaleByValue(def, ty));
            aa = new Object[]{def, scaled, cd, original};
            return aa;
        } else if("fsgj".equals(name)) {
            ty = target.getInt2("fsgj");
            original = new Integer(ty);
            scaled = new Integer(scaleByValue(def, ty));
            aa = new Object[]{def, scaled, cd, original};
            return aa;
        } else if("wlgj".equals(name)) {
            ty = target.getInt2("wlgj");
            original = new Integer(ty);
            scaled = new Integer(scaleByValue(def, ty));
            aa = new Object[]{def, scaled, cd, original};
            return aa;
        } else if("stop".equals(name)) {
            scaled = new Integer(1);
            aa = new Object[]{def, scaled, cd, new Integer(-1)};
            return aa;
        } else if("hlgj".equals(name)) {
            scaled = new Integer(1);
            aa = new Object[]{def, scaled, cd, new Integer(-1)};
            return aa;
        } else if("zdgj".equals(name)) {
            scaled = new Integer(actor.facing);
            aa = new Object[]{def, scaled, cd, new Integer(-1)};
            return aa;
        } else if("zx".equals(name) || "cjzx".equals(name)) {
            actor.stat14 = 1;
            scaled = new Integer(actor.facing);
            aa = new Object[]{def, scaled, cd, new Integer(-1)};
            return aa;
        } else if(!"dps".equals(name) && !"mpuse".equals(name) && !"lj".equals(name) && !"zj".equals(name) && !"mybj".equals(name) && !"jsh".equals(name) && !"qp".equals(name) && !"ys".equals(name) && !"fj".equals(name) && !"ft".equals(name) && !"myfj".equals(name) && !"xx".equals(name) && !"ny".equals(name) && !"jl".equals(name) && !"cj".equals(name) && !"jul".equals(name)) {
            if("sh".equals(name)) {
                Integer shield;
                // A "value" of 0 gives a shield that negates one hit. Any other value gives a
                // capacity equal to the caster's "fsgj", which writeAttackRound lowers as hits
                // land.
                if((ty = def.getInt2("value")) == 0) {
                    shield = new Integer(0);
                } else {
                    shield = new Integer(actor.getInt2("fsgj"));
                }

                aa = new Object[]{def, shield, cd, new Integer(-1)};
                return aa;
            } else if("cs".equals(name)) {
                // The product is computed in long and capped at Integer.MAX_VALUE. Example: max HP
                // 2000 and value 5000 give 1000.
                long ty1 = (long)target.getMaxHp() * def.getInt2("value") / 10000L;
                if(ty1 > 2147483647L) {
                    ty = Integer.MAX_VALUE;
                } else {
                    ty = (int)ty1;
                }

                scaled = new Integer(ty);
                aa = new Object[]{def, scaled, cd, new Integer(-1)};
                return aa;
            } else if("cjdu".equals(name)) {
                // Poison-style drains per tick: 12% of max HP for "cjdu", 10% for "gjdu", and 8%
                // for "du" (shift by 3 multiplies by 8).
                scaled = new Integer(-(target.getMaxHp() * 12 / 100));
                aa = new Object[]{def, scaled, cd, new Integer(-1)};
                return aa;
            } else if("gjdu".equals(name)) {
                scaled = new Integer(-(target.getMaxHp() * 10 / 100));
                aa = new Object[]{def, scaled, cd, new Integer(-1)};
                return aa;
            } else if("du".equals(name)) {
                scaled = new Integer(-((target.getMaxHp() << 3) / 100));
                aa = new Object[]{def, scaled, cd, new Integer(-1)};
                return aa;
            } else if("fh".equals(name)) {
                scaled = new Integer(scaleByValue(def, target.getMaxHp()));
                aa = new Object[]{def, scaled, cd, new Integer(-1)};
                return aa;
            } else {
                if("mp".equals(name)) {
                    target.getMp();
                    // For "mp" and "hp" the amount scales with the caster's "fsgj", not with the
                    // target.
                    scaled = new Integer(scaleByFighter(def, actor));
                    aa = new Object[]{def, scaled, cd, new Integer(-1)};
                    return aa;
                } else if("hp".equals(name)) {
                    target.getHp();
                    scaled = new Integer(scaleByFighter(def, actor));
                    aa = new Object[]{def, scaled, cd, new Integer(-1)};
                    return aa;
                } else if("bfbhp".equals(name)) {
                    int maxHp = target.getMaxHp();
                    scaled = new Integer(scaleByValue(def, maxHp));
                    aa = new Object[]{def, scaled, cd, new Integer(-1)};
                    return aa;
                } else {
                    return null;
                }
            }
        } else {
            scaled = new Integer(-1);
            aa = new Object[]{def, scaled, cd, new Integer(-1)};
            return aa;
        }
    }

    // 获取数值
    private static int applyArithmetic(String addt, int original, int value) {
        int rnst = value;
        if(!"mul".equals(addt)) {
            if("add".equals(addt)) {
                rnst = original + value;
            } else if("sub".equals(addt)) {
                rnst = original + value;
            }
        }

        return rnst;
    }

    /**
     * "set" replaces the current amount; any other mode adds the value, so a negative value lowers
     * it.
     */
    private static int applySetOrAdd(String addt, int original, int value) {
        int rnst;
        if("set".equals(addt)) {
            rnst = value;
        } else {
            rnst = original + value;
        }

        return rnst;
    }

    /**
     * "value" is in ten-thousandths. Only "mul" uses the input: 300 at value 5000 gives 150. The
     * other modes ignore the input and return value / 10000, negated for "sub".
     */
    private static int scaleByValue(ActorCloner def, int value) {
        String addt = def.getString2("addt");
        int effVal = def.getInt2("value");
        int rnst;
        if("mul".equals(addt)) {
            rnst = value * effVal / 10000;
        } else if("add".equals(addt)) {
            rnst = effVal / 10000;
        } else if("sub".equals(addt)) {
            rnst = -effVal / 10000;
        } else {
            rnst = effVal / 10000;
        }

        return rnst;
    }

    /**
     * Same as scaleByValue, except that "mul" scales the given fighter's "fsgj" instead of a
     * passed amount.
     */
    private static int scaleByFighter(ActorCloner def, Npc target) {
        String addt = def.getString2("addt");
        int effVal = def.getInt2("value");
        int rnst;
        if("mul".equals(addt)) {
            rnst = target.getInt2("fsgj") * effVal / 10000;
        } else if("add".equals(addt)) {
            rnst = effVal / 10000;
        } else if("sub".equals(addt)) {
            rnst = -effVal / 10000;
        } else {
            rnst = effVal / 10000;
        }

        return rnst;
    }

    // 应用人物buf效果, restore 为真时撤销效果
    private static void applyEffect(Npc actor, Object[] nst, boolean restore) {
        ActorCloner effect = (ActorCloner)nst[0];
        int originalVal = ((Integer)nst[1]).intValue();
        int cdLeftOrNew = ((Integer)nst[2]).intValue();
        int ucScaleZone = ((Integer)nst[3]).intValue();

        String etype = effect.getString2("type");
        String addt = effect.getString2("addt");
        int rst;
        if("sd".equals(etype)) {
            if(restore) {
                actor.setInt("sd", ucScaleZone);
            } else {
                rst = applyArithmetic(addt, actor.getInt2("sd"), originalVal);
                if(rst <= 0) {
                    rst = 0;
                }

                actor.setInt("sd", rst);
            }
        } else if("wlfy".equals(etype)) {
            if(restore) {
                actor.setInt("wlfy", ucScaleZone);
            } else {
                rst = applyArithmetic(addt, actor.getInt2("wlfy"), originalVal);
                if(rst <= 0) {
                    rst = 0;
                }

                actor.setInt("wlfy", rst);
            }
        } else if("fsfy".equals(etype)) {
            if(restore) {
                actor.setInt("fsfy", ucScaleZone);
            } else {
                rst = applyArithmetic(addt, actor.getInt2("fsfy"), originalVal);
                if(rst <= 0) {
                    rst = 0;
                }

                actor.setInt("fsfy", rst);
            }
        } else if("fk".equals(etype)) {
            if(restore) {
                actor.setInt("fk", ucScaleZone);
            } else {
                rst = applyArithmetic(addt, actor.getInt2("fk"), originalVal);
                if(rst <= 0) {
                    rst = 0;
                }

                actor.setInt("fk", rst);
            }
        } else if("fsgj".equals(etype)) {
            if(restore) {
                actor.setInt("fsgj", ucScaleZone);
            } else {
                rst = applyArithmetic(addt, actor.getInt2("fsgj"), originalVal);
                if(rst <= 0) {
                    rst = 0;
                }

                actor.setInt("fsgj", rst);
            }
        } else if("wlgj".equals(etype)) {
            if(restore) {
                actor.setInt("wlgj", ucScaleZone);
            } else {
                rst = applyArithmetic(addt, actor.getInt2("wlgj"), originalVal);
                if(rst <= 0) {
                    rst = 0;
                }

                actor.setInt("wlgj", rst);
            }
        } else if("stop".equals(etype)) {
            // stat10 is never cleared here on restore. buildFighterAction clears it when it spends
            // the stopped turn.
            if(!restore) {
                actor.stat10 = originalVal;
            }
        } else if("hlgj".equals(etype)) {
            if(restore) {
                // stat11 = 1 makes createTargetPacket pick a living fighter on the carrier's own
                // side.
                actor.stat11 = 0;
            } else {
                actor.stat11 = originalVal;
            }
        } else if("qp".equals(etype)) {
            if(restore) {
                actor.stat12 = 0;
            } else {
                actor.stat12 = 1;
            }
        } else if("zdgj".equals(etype)) {
            if(!restore) {
                // Forces the caster's side to attack the carrier: slot 1 holds the caster's
                // facing, below 4 meaning the hero.
                Npc forced = originalVal < 4?heroFighter:petFighter;
                forced.lastId = actor.facing;
            }
        } else if("cs".equals(etype)) {
            if(restore || cdLeftOrNew <= 0) {
                // HP is set to the stored amount only when the entry is restored or out of turns.
                actor.setInt("hp", originalVal);
            }
        } else if("fh".equals(etype)) {
            if(!restore) {
                actor.setInt("hp", originalVal > actor.getMaxHp()?actor.getMaxHp():originalVal);
                // stat15 keeps a fighter just restored by "fh" out of the rest of this round's
                // actions.
                actor.stat15 = 1;
            }
        } else if("ys".equals(etype)) {
            if(restore) {
                actor.stat13 = 0;
            } else {
                // stat13 keeps createTargetPacket from choosing the pet. writeFighterEffects
                // clears it when the carrier acts.
                actor.stat13 = 1;
            }
        } else if("cjdu".equals(etype)) {
            if(!restore) {
                rst = actor.getHp() + originalVal;
                if(rst < 0) {
                    rst = 0;
                }

                actor.setInt("hp", rst);
                // Besides the HP loss, MP drops by 6% of max HP, floored at 0. Example: max HP
                // 1000 gives -120 HP and -60 MP per tick.
                rst = actor.getMp() - actor.getMaxHp() * 6 / 100;
                if(rst < 0) {
                    rst = 0;
                }

                actor.setInt("mp", rst);
            }
        } else if("gjdu".equals(etype)) {
            if(!restore) {
                rst = actor.getHp() + originalVal;
                if(rst < 0) {
                    rst = 0;
                }

                actor.setInt("hp", rst);
                rst = actor.getMp() - actor.getMaxHp() * 5 / 100;
                if(rst < 0) {
                    rst = 0;
                }

                actor.setInt("mp", rst);
            }
        } else if("du".equals(etype)) {
            if(!restore) {
                rst = actor.getHp() + originalVal;
                if(rst < 0) {
                    rst = 0;
                }

                actor.setInt("hp", rst);
            }
        } else if(!"jsh".equals(etype) && !"sh".equals(etype) && !"dps".equals(etype) &&
                      !"mybj".equals(etype) && !"zj".equals(etype) && !"mpuse".equals(etype) &&
                      !"fj".equals(etype) && !"ft".equals(etype) &&  !"myfj".equals(etype) &&
                      !"xx".equals(etype) && !"ny".equals(etype) && !"jl".equals(etype) &&
                      !"cj".equals(etype) && !"jul".equals(etype)) {
            // HP, MP and "bfbhp" changes are clamped between 0 and their max and are never undone
            // on restore.
            if("hp".equals(etype)) {
                if(!restore) {
                    rst = applySetOrAdd(addt, actor.getHp(), originalVal);
                    if(rst < 0) {
                        rst = 0;
                    }

                    if(rst > actor.getMaxHp()) {
                        rst = actor.getMaxHp();
                    }

                    actor.setInt("hp", rst);
                }
            } else if("mp".equals(etype)) {
                if(!restore) {
                    rst = applySetOrAdd(addt, actor.getMp(), originalVal);
                    if(rst < 0) {
                        rst = 0;
                    }

                    if(rst > actor.getMaxMp()) {
                        rst = actor.getMaxMp();
                    }

                    actor.setInt("mp", rst);
                }
            } else if("bfbhp".equals(etype)) {
                if(!restore) {
                    rst = applySetOrAdd(addt, actor.getHp(), originalVal);
                    if(rst < 0) {
                        rst = 0;
                    }

                    if(rst > actor.getMaxHp()) {
                        rst = actor.getMaxHp();
                    }

                    actor.setInt("hp", rst);
                }
            }
        }

    }

    /**
     * Matches by facing, skips null slots, and returns null when nothing matches.
     */
    private static Npc findTargetById(int id, Npc[] candidates) {
        for(int i = 0; i < candidates.length; ++i) {
            if(candidates[i] != null && candidates[i].facing == id) {
                return candidates[i];
            }
        }

        return null;
    }

    /**
     * Keeps living fighters with stat1 and stat2 not equal to 1, then removes random ids until at
     * most limit remain. A limit of 0 or less returns an empty list.
     */
    private static Vector pickRandomTargets(int limit, Npc[] candidates) {
        Vector ids = new Vector();

        for(int i = 0; i < candidates.length; ++i) {
            if(candidates[i] != null && candidates[i].getHp() > 0 && candidates[i].stat2 != 1 &&
                   candidates[i].stat1 != 1) {
                ids.addElement(new Integer(candidates[i].facing));
            }
        }

        while(ids.size() > limit) {
            ids.removeElementAt(RectUtil.nextRandom(ids.size()));
        }

        return ids;
    }

    /*
        选择目标 (主目标优先)
    */
    private static Vector pickTargets(int target, int count, Npc[] candidates) {
        // Other fighters need stat1 and stat2 not equal to 1, but a living main target is always
        // placed first. Example: count 2 with main A and others B, C gives [A, B]. If A is dead,
        // the result is [B, C].
        Vector ids = new Vector();
        int mainIndex = -1;

        for(int i = 0; i < candidates.length; ++i) {
            if(candidates[i] != null && candidates[i].getHp() > 0) {
                if(candidates[i].facing == target) {
                    mainIndex = i;
                } else if(candidates[i].stat2 != 1 && candidates[i].stat1 != 1) {
                    ids.addElement(new Integer(candidates[i].facing));
                }
            }
        }

        if(mainIndex >= 0 && candidates[mainIndex] != null && candidates[mainIndex].getHp() > 0) {
            ids.insertElementAt(new Integer(target), 0);
        }

        Vector result = new Vector();
        int limit = count > ids.size()?ids.size():count;

        for(int i = 0; i < limit; ++i) {
            result.addElement(ids.elementAt(i));
        }

        return result;
    }

    /**
     * A "mpuse" entry with event "skil" in stateList2 rescales the MP cost. Every pool is floored
     * at 0. Fighters named "mnst" pay only MP.
     */
    private static void consumeSkillCost(Npc actor, ItemInfo itemSkill) {
        int cost = itemSkill.getInt2("mpuse");
        Object[] buffEntry = findEffect(actor.stateList2, "mpuse", "skil");
        if(buffEntry != null) {
            ActorCloner effect = (ActorCloner)buffEntry[0];
            cost = scaleByValue(effect, cost);
        }

        actor.setInt("mp", actor.getMp() - cost < 0?0:actor.getMp() - cost);
        if(!actor.isNamed("mnst")) {
            int angerCost = itemSkill.getInt2("lquse");
            actor.setInt("anger", actor.getInt2("anger") - angerCost < 0?0:actor.getInt2("anger") - angerCost);
            int huolCost = itemSkill.getInt2("hluse");
            actor.setInt("huol", actor.getInt2("huol") - huolCost < 0?0:actor.getInt2("huol") - huolCost);
        }

    }

    /**
     * Only "zx" and "cjzx" passives are queued here; other passives wait for triggerEvents.
     */
    private static void applyAutoSkills(Npc actor) {
        for(int i = 0; i < actor.stateList4.size(); ++i) {
            ActorCloner def = (ActorCloner)actor.stateList4.elementAt(i);
            String name = def.getString2("type");
            Object[] buffEntry;
            if(("zx".equals(name) || "cjzx".equals(name)) && (buffEntry = buildEffectEntry(actor, actor, def)) != null) {
                addEffectOnce(actor.stateList1, buffEntry);
            }
        }

    }

    /**
     * Fires the actor's passives whose event matches and whose roll succeeds, except those named
     * with the prefix that applySkillBuffs handles. Self-aimed entries go on effectSource and need
     * a targetSource, except "mybj". Other entries go on targetSource. An entry is skipped if the
     * receiver already holds that type/event in stateList1 or stateList3.
     */
    private static void triggerEvents(Npc actor, Npc effectSource, Npc targetSource, String event) {
        for(int i = 0; i < actor.stateList4.size(); ++i) {
            ActorCloner def = (ActorCloner)actor.stateList4.elementAt(i);
            String aim = def.getString2("aim");
            String name = def.getString2("type");
            String defEvent = def.getString2("event");
            // Example: writeAttackRound's "bkill" call passes the dead target as actor but the
            // attacker as effectSource, so the target's passives can land on the attacker.
            if(defEvent.equals(event) && !"none".equals(aim) && def.getInt2("rand") >= RectUtil.nextRandom(100) && !def.getName().startsWith("幽冥厉鬼")) {
                Object[] buffEntry;
                if(aim.equals("self")) {
                    if(findEffect(effectSource.stateList3, name, event) == null && findEffect(effectSource.stateList1, name, event) == null) {
                        if(targetSource != null) {
                            if((buffEntry = buildEffectEntry(effectSource, targetSource, def)) != null) {
                                addEffectOnce(effectSource.stateList1, buffEntry);
                            }
                        } else if("mybj".equals(name) && (buffEntry = buildEffectEntry(effectSource, effectSource, def)) != null) {
                            addEffectOnce(effectSource.stateList1, buffEntry);
                        }
                    }
                } else {
                    if(targetSource != null && findEffect(targetSource.stateList3, name, event) == null && findEffect(targetSource.stateList1, name, event) == null && (buffEntry = buildEffectEntry(effectSource, targetSource, def)) != null) {
                        addEffectOnce(targetSource.stateList1, buffEntry);
                    }
                }
            }
        }

    }

    /**
     * The two preemptive skills are skipped, because applyPreemptiveSkill handles them. For the
     * named skill, each passive with the matching prefix that wins its roll alters the "value" of
     * self effects of the same type. Example: value 3000 with an "add" modifier of 1000 gives
     * 4000.
     */
    private static void applySkillBuffs(Npc actor, ItemList effs, String name) {
        if(!"灵音咒".equals(name) && !"先发制人".equals(name)) {
            Vector mos = new Vector();
            if("诛神斩".equals(name)) {
                for(int i = 0; i < actor.stateList4.size(); ++i) {
                    ActorCloner passive;
                    if((passive = (ActorCloner)actor.stateList4.elementAt(i)).getName().startsWith("幽冥厉鬼")
                            && passive.getInt2("rand") >= RectUtil.nextRandom(100)) {
                        mos.addElement(passive);
                    }
                }
            }

            Vector effEffs = collectAimedEffects(effs, "self");

            for(int i = 0; i < effEffs.size(); ++i) {
                ActorCloner effEffs_i = (ActorCloner)effEffs.elementAt(i);
                String type = effEffs_i.getString2("type");
                int value = effEffs_i.getInt2("value");
                if(mos.size() > 0) {
                    for(int j = 0; j < mos.size(); ++j) {
                        ActorCloner modifier = (ActorCloner)mos.elementAt(j);
                        String modType = modifier.getString2("type");
                        String modAddt = modifier.getString2("addt");
                        int modValue = modifier.getInt2("value");
                        if(type.equals(modType)) {
                            if("mul".equals(modAddt)) {
                                value *= modValue;
                            } else if("add".equals(modAddt)) {
                                value += modValue;
                            } else if("sub".equals(modAddt)) {
                                value -= modValue;
                            } else {
                                value = modValue;
                            }

                            effEffs_i.setInt("value", value);
                        }
                    }
                }

                Object[] buffEntry = buildEffectEntry(actor, actor, effEffs_i);
                if(buffEntry != null) {
                    addEffectOnce(actor.stateList1, buffEntry);
                }
            }
        }

    }

    // 依靠包裹内索引定位包裹道具
    private static void writeItemUse(DataOutputStream doStream, Npc actor, Npc player, int[] item) throws IOException {
        // item holds {bag index, slot, item id}. The bag and slot locate the entry, and the whole
        // triple is queued in actorQueue for the result packet.
        BagEntry bag = Player.mainPlayer.getSlotItem(item[0]).getItemAt(item[1]);
        String itemType = bag.getItemType();
        // An "hf" item needs a living target and a "cs" item needs a dead one; otherwise nothing
        // is written or queued.
        if("hf".equals(itemType) && player.getHp() <= 0) {
            return;
        }
        if("cs".equals(itemType) && player.getHp() > 0) {
            return;
        }

        ItemList itemEffects = ((ItemInfo)bag.getItem()).getEffects();
        BattleScene.current.actorQueue.addElement(item);
        doStream.writeByte(1);
        doStream.writeShort(actor.facing);
        doStream.writeShort(player.facing);
        nextSeq();
        writeFighterState(doStream, actor);
        Vector others = collectAimedEffects(itemEffects, "other");

        for(int i = 0; i < others.size(); ++i) {
            Object[] entry;
            // Effects are built with the user as both source and target, so amounts from max HP
            // come from the user, but they are queued on the chosen target.
            if((entry = buildEffectEntry(actor, actor, (ActorCloner)others.elementAt(i))) != null) {
                addEffectOnce(player.stateList1, entry);
            }
        }

        writeFighterState(doStream, player);
    }

    // 回合上主要打击数值结算
    // - mainTarget 主要目标
    private static void writeAttackRound(DataOutputStream doStream, Npc effAlly, Npc mainTarget, Npc hero, Npc pet, Npc[] all) throws IOException {
        // 命中与闪避判定
        int hit;
        // Example: mz 500 at grade 10 gives 500 * 700 / (400 + 3000 + 5000) = 41, plus 85 = 126.
        // The attack misses only when nextRandom(100) is larger.
        if(effAlly.getInt2("mz") * 700 / (4 * effAlly.getGrade3() * effAlly.getGrade3() + 300 * effAlly.getGrade3() + 5000) + 85 < RectUtil.nextRandom(100)) {
            hit = 0;
        } else {
            // Example: sb 300 at grade 10 gives 300000 / 6900 = 43, so a dodge on
            // nextRandom(10000) below 43, about 0.4%. The cap of 4000 limits dodging to 40%.
            int dodge = mainTarget.getInt2("sb") * 1000 / (4 * mainTarget.getGrade3() * mainTarget.getGrade3() + 150 * mainTarget.getGrade3() + 5000);
            if(dodge > 4000) {
                dodge = 4000;
            }
            hit = dodge > RectUtil.nextRandom(10000)?0:1;
        }

        int isCrit = 0;
        // 攻击列表
        Vector myEffects = new Vector();
        if(hit == 0) {
            // A miss writes one zero entry for the target and flushes only the attacker's state.
            myEffects.addElement(new int[]{mainTarget.facing, 0, 0, 0, 0});
            writeActionList(doStream, effAlly.facing, myEffects, "");
            writeFighterState(doStream, effAlly);
            return;
        }

        // Passives fire in this order: the target's empty-event and "batk" ones, then the
        // attacker's empty-event and "atk" ones.
        triggerEvents(mainTarget, mainTarget, (Npc)null, "");
        triggerEvents(mainTarget, mainTarget, effAlly, "batk");
        triggerEvents(effAlly, effAlly, (Npc)null, "");
        triggerEvents(effAlly, effAlly, mainTarget, "atk");
        // 基础伤害
        int damage = computeReducedDamage(effAlly, mainTarget, effAlly.getInt2("wlgj"));
        // 暴击
        if(findEffect(mainTarget.stateList1, "mybj", "") == null && rollAttrChance("wlbj", effAlly)) {
            damage = applyBonusRate(damage, effAlly);
            isCrit = 1;
        }

        // Command 2312 (frameCount) or a "qp" entry (stat12) cuts the hit to 60%; the two cuts
        // never stack.
        if(mainTarget.frameCount == 1) {
            damage = damage * 60 / 100;
        } else if(mainTarget.stat12 == 1) {
            damage = damage * 60 / 100;
        }

        // 替身
        if(mainTarget.history != null) {
            // Example: damage 100 gives shared 40 to the guard and 60 to the target. The guard is
            // the hero when history[0] is below 4. A type 10 record shows the transfer, and
            // history is cleared so the guard works once.
            int shared = damage * 40 / 100 <= 0?1:damage * 40 / 100;
            damage = damage * 60 / 100;
            Npc guard = mainTarget.history[0] < 4?hero:pet;
            Npc guarded = mainTarget.history[0] < 4?pet:hero;
            guard.setInt("hp", guard.getHp() - shared);
            doStream.writeByte(10);
            doStream.writeShort(guard.facing);
            doStream.writeShort(guarded.facing);
            doStream.writeInt(-shared);
            nextSeq();
            mainTarget.history = null;
        }

        Object[] buffEntry;
        // Four "dps" scalings run in turn: the target's pending and ticking "batk" entries, then
        // the attacker's pending "atk" and ticking empty-event entries. Any step that lands on 0
        // is raised to 1.
        if((buffEntry = findEffect(mainTarget.stateList1, "dps", "batk")) != null && (damage = scaleByValue((ActorCloner)buffEntry[0], damage)) == 0) {
            damage = 1;
        }

        if((buffEntry = findEffect(mainTarget.stateList3, "dps", "batk")) != null && (damage = scaleByValue((ActorCloner)buffEntry[0], damage)) == 0) {
            damage = 1;
        }

        if((buffEntry = findEffect(effAlly.stateList1, "dps", "atk")) != null && (damage = scaleByValue((ActorCloner)buffEntry[0], damage)) == 0) {
            damage = 1;
        }

        if((buffEntry = findEffect(effAlly.stateList3, "dps", "")) != null && (damage = scaleByValue((ActorCloner)buffEntry[0], damage)) == 0) {
            damage = 1;
        }

        int dealt = damage <= 0?1:damage;
        // 护盾
        if((buffEntry = findEffect(mainTarget.stateList2, "sh", "")) != null) {
            int shieldValue = ((ActorCloner)buffEntry[0]).getInt2("value");
            Integer shieldLeft = (Integer)buffEntry[1];
            // A zero-value shield negates its first hit, turning dealt negative, and marks slot 1
            // with 1. A capacity shield absorbs: remaining = left - dealt. Example: capacity 50
            // against 80 gives dealt 30 and leaves -30, so later hits pass in full.
            if(shieldValue == 0) {
                if(shieldLeft.intValue() == 0) {
                    dealt = -dealt;
                    buffEntry[1] = new Integer(1);
                }
            } else if(shieldLeft.intValue() > 0) {
                int remaining;
                if((remaining = shieldLeft.intValue() - dealt) > 0) {
                    dealt = 1;
                } else {
                    dealt = Math.abs(remaining);
                }
                buffEntry[1] = new Integer(remaining);
            }
        }

        if((buffEntry = findEffect(effAlly.stateList1, "jul", "")) != null) {
            // Scales the hit by a random factor from 90% upward. Example: value 11000 gives a
            // factor between 0.90 and just under 1.10.
            dealt = dealt * (9000 + RectUtil.nextRandom(((ActorCloner)buffEntry[0]).getInt2("value") - 9000)) / 10000;
        }

        int targetHp = mainTarget.getHp() - dealt;
        mainTarget.setInt("hp", targetHp);
        Object[] reboundBuf = null;
        if(targetHp <= 0) {
            // A dead hero or pet drops the guard link on its partner, so the partner no longer
            // shares hits with it.
            if(mainTarget instanceof Player) {
                if(pet != null) {
                    pet.history = null;
                }
            } else if(mainTarget.isNamed("pet")) {
                hero.history = null;
            }

            mainTarget.clearLists();
            triggerEvents(effAlly, effAlly, mainTarget, "kill");
            triggerEvents(mainTarget, effAlly, mainTarget, "bkill");
        } else {
            reboundBuf = findEffect(mainTarget.stateList1, "ft", "batk");
        }

        // 反击
        int counterDamage = 0;
        // Only a living target without a stop flag or "myfj" entry counters. An "fj" entry scales
        // its counter, and otherwise canTriggerExtra decides. The counter reduces the attacker's
        // HP at once.
        if(targetHp > 0 && mainTarget.stat10 == 0 && findEffect(mainTarget.stateList1, "myfj", "batk") == null) {
            Object[] counterBuf;
            if((counterBuf = findEffect(mainTarget.stateList1, "fj", "batk")) != null) {
                int base = computeReducedDamage(mainTarget, effAlly, mainTarget.getInt2("wlgj"));
                counterDamage = scaleByValue((ActorCloner)counterBuf[0], base);
            } else if(canTriggerExtra(mainTarget)) {
                counterDamage = computeReducedDamage(mainTarget, effAlly, mainTarget.getInt2("wlgj"));
            }
        }

        effAlly.setInt("hp", effAlly.getHp() - counterDamage);
        Vector drainList = new Vector();
        addCounterEffect(drainList, effAlly, dealt);
        int[] hurtEntry = new int[5];
        hurtEntry[0] = mainTarget.facing;
        hurtEntry[1] = isCrit;
        hurtEntry[2] = -dealt;
        hurtEntry[3] = counterDamage == 0?0:1;
        hurtEntry[4] = -counterDamage;
        myEffects.addElement(hurtEntry);

        Object[] chainBuf;
        // An "fj"-free chain: slot 2 of the "zj"/"kill" entry gives how many random extra targets
        // are hit. The chain ends when the attacker dies or a target survives, and the entry is
        // removed afterwards.
        if((chainBuf = findEffect(effAlly.stateList1, "zj", "kill")) != null) {
            ActorCloner chainEffect = (ActorCloner)chainBuf[0];
            int chainCount = ((Integer)chainBuf[2]).intValue();
            Vector chainTargets = pickRandomTargets(chainCount, all);

            for(int i = 0; i < chainTargets.size(); ++i) {
                int targetId = ((Integer)chainTargets.elementAt(i)).intValue();
                Npc chainTarget = findTargetById(targetId, all);
                int bonus = scaleByValue(chainEffect, effAlly.getInt2("wlgj"));
                // Chain damage starts from "wlgj" adjusted by the entry and is then reduced by the
                // chain target's defence.
                int chainDamage = computeReducedDamage(effAlly, chainTarget, applyArithmetic(chainEffect.getString2("addt"), effAlly.getInt2("wlgj"), bonus));
                int chainCrit = 0;
                if(rollAttrChance("wlbj", effAlly)) {
                    chainDamage = applyBonusRate(chainDamage, effAlly);
                    chainCrit = 1;
                }

                int chainHp = chainTarget.getHp() - chainDamage;
                chainTarget.setInt("hp", chainHp);
                int chainCounter = 0;
                if(chainHp > 0 && chainTarget.stat10 == 0 && canTriggerExtra(chainTarget)) {
                    chainCounter = computeReducedDamage(chainTarget, effAlly, chainTarget.getInt2("wlgj"));
                }

                effAlly.setInt("hp", effAlly.getHp() - chainCounter);
                int[] chainEntry = new int[5];
                chainEntry[0] = targetId;
                chainEntry[1] = chainCrit;
                chainEntry[2] = -chainDamage;
                chainEntry[3] = chainCounter == 0?0:1;
                chainEntry[4] = -chainCounter;
                myEffects.addElement(chainEntry);
                addCounterEffect(drainList, effAlly, chainDamage);
                if(effAlly.getHp() <= 0 || chainHp > 0) {
                    break;
                }
            }
            removeEffect(effAlly.stateList1, "zj", "kill");
        }

        // The combo runs only while the main target is still alive. Its damage comes from the
        // entry and "wlgj" without a defence reduction.
        Object[] comboBuf = findEffect(effAlly.stateList1, "lj", "atk");
        if(mainTarget.getHp() <= 0) {
            comboBuf = null;
        }

        if(comboBuf != null) {
            int[] comboEntry = new int[5];
            ActorCloner comboEffect = (ActorCloner)comboBuf[0];
            int bonus = scaleByValue(comboEffect, effAlly.getInt2("wlgj"));
            int comboDamage = applyArithmetic(comboEffect.getString2("addt"), effAlly.getInt2("wlgj"), bonus);
            int comboCrit = 0;
            if(rollAttrChance("wlbj", effAlly)) {
                comboDamage = applyBonusRate(comboDamage, effAlly);
                comboCrit = 1;
            }

            mainTarget.setInt("hp", mainTarget.getHp() - comboDamage);
            comboEntry[0] = mainTarget.facing;
            comboEntry[1] = comboCrit;
            comboEntry[2] = -comboDamage;
            comboEntry[3] = 0;
            comboEntry[4] = 0;
            addCounterEffect(drainList, effAlly, comboDamage);
            myEffects.addElement(comboEntry);
            removeEffect(effAlly.stateList1, "lj", "atk");
        }

        // 攻击动画
        writeActionList(doStream, effAlly.facing, myEffects, "");

        // Drain heals are written after the action record, each capped at max HP.
        for(int i = 0; i < drainList.size(); ++i) {
            Object[] hpChange = (Object[])drainList.elementAt(i);
            int gain = ((Integer)hpChange[1]).intValue();
            writeAttrDelta(doStream, effAlly.facing, "hp", gain);
            effAlly.setInt("hp", effAlly.getHp() + gain > effAlly.getMaxHp()?effAlly.getMaxHp():effAlly.getHp() + gain);
        }

        writeFighterState(doStream, effAlly);
        writeFighterState(doStream, mainTarget);
        // An "ft" rebound found on the living target returns a scaled share of the damage dealt to
        // the attacker, after both state flushes.
        if(targetHp > 0 && reboundBuf != null) {
            ActorCloner reboundEffect = (ActorCloner)reboundBuf[0];
            int rebound = scaleByValue(reboundEffect, dealt);
            int reboundDamage = applyArithmetic(reboundEffect.getString2("addt"), rebound, rebound);
            writeAttrDelta(doStream, effAlly.facing, "hp", -reboundDamage);
            effAlly.setInt("hp", effAlly.getHp() - reboundDamage);
        }
    }

    // 检测对战是否结束
    private static boolean checkBattleEnd(Npc playerA, Npc playerB, Npc[] enemies) {
        // A captured enemy (stat1) counts as down like a dead one. Zero enemies also count as all
        // down.
        int enemyDown = 0;
        int enemyCount = 0;

        for(int i = 0; i < enemies.length; ++i) {
            if(enemies[i] != null) {
                ++enemyCount;
                if(enemies[i].stat1 == 1) {
                    ++enemyDown;
                } else if(enemies[i].getHp() <= 0) {
                    ++enemyDown;
                }
            }
        }

        int ownDown = 0;
        int ownCount = 1;
        // A dead hero counts as one of the own side down and closes open windows as a side effect.
        if(playerA.getHp() <= 0) {
            ++ownDown;
            GameState.clearWindows();
        }
        // 己方逃跑
        boolean escaped = false;
        if(playerA.stat2 == 1) {
            escaped = true;
        }

        if(playerB != null) {
            // 宠物
            ++ownCount;
            if(playerB.getHp() <= 0) {
                ++ownDown;
            } else if(playerB.stat2 == 1) {
                ++ownDown;
            }
        }

        // An escape takes priority over a win or loss and writes status 1. Otherwise 0 means every
        // enemy is down and 2 means the own side is all down. Every true result rebuilds
        // battlePacket and saves the pet's HP and MP.
        if(escaped) {
            if(playerB != null) {
                updateRecord(playerB.getId(), playerB.getHp(), playerB.getMp());
            }
            battlePacket = MainMIDlet.connection.createPacket((byte)9, (byte)11);
            writeBattleResult(playerA, playerB, (byte)1);
            battlePacket.bundle.reparse();
            return true;
        } else if(enemyDown == enemyCount || ownCount == ownDown){
            if(playerB != null) {
                updateRecord(playerB.getId(), playerB.getHp(), playerB.getMp());
            }

            byte status = 2;
            if(enemyDown == enemyCount) {
                // 敌方全部倒下
                status = 0;
            }

            battlePacket = MainMIDlet.connection.createPacket((byte)9, (byte)11);
            writeBattleResult(playerA, playerB, status);
            battlePacket.bundle.reparse();
            return true;
        } else {
            return false;
        }
    }

    // 追加吸血
    private static void addCounterEffect(Vector effEffect, Npc target, int dmgVal) {
        // The amount comes from the attacker's "xx" entry with event "atk", scaled from the
        // damage. It is stored in slot 1 of that entry, and the entry is added to the list that
        // writeAttackRound turns into heal records.
        Object[] drainBuf;
        if((drainBuf = findEffect(target.stateList1, "xx", "atk")) != null) {
            ActorCloner ef = (ActorCloner)drainBuf[0];
            String addt = ef.getString2("addt");
            int value = scaleByValue(ef, dmgVal);
            drainBuf[1] = new Integer(applyArithmetic(addt, value, value));
            effEffect.addElement(drainBuf);
        }

    }

    /**
     * Only ids already in reserveCards are updated; unknown ids are ignored.
     */
    private static void updateRecord(int actorId, int hp, int mp) {
        Integer key = new Integer(actorId);
        int[] record;
        if((record = (int[])BattleScene.current.reserveCards.get(key)) != null) {
            record[0] = hp;
            record[1] = mp;
            BattleScene.current.reserveCards.put(key, record);
        }

    }

    /*
        写入战斗结果
    */
    private static void writeBattleResult(Npc actor, Npc pet, byte status) {
        // Layout: status byte, round + 1 short, HP and MP ints floored at 0, then the pet id, the
        // active mount's id when reserve cards exist, or -1. Then the reserve cards (id, HP, MP,
        // with values of 0 or less sent as -1), the used items (byte, short, int), and the caught
        // indices, each list after a short count.
        battlePacket.writeByte(status);
        // 关卡序号
        battlePacket.writeShort(BattleScene.current.round + 1);
        int hp = actor.getHp();
        int mp = actor.getMp();
        battlePacket.writeInt(hp <= 0?0:hp);
        battlePacket.writeInt(mp <= 0?0:mp);
        if(pet != null) {
            battlePacket.writeInt(pet.getId());
        } else if(pet == null) {
            if(BattleScene.current.reserveCards.size() > 0) {
                battlePacket.writeInt(Player.mainPlayer.getActiveMount().getId());
            } else {
                battlePacket.writeInt(-1);
            }
        }

        int count = BattleScene.current.reserveCards.size();
        battlePacket.writeShort(count);
        Enumeration keys = BattleScene.current.reserveCards.keys();
        /* 血量属性 */
        while(keys.hasMoreElements()) {
            Integer key = (Integer)keys.nextElement();
            int[] record = (int[])BattleScene.current.reserveCards.get(key);
            battlePacket.writeInt(key.intValue());
            battlePacket.writeInt(record[0] <= 0?-1:record[0]);
            battlePacket.writeInt(record[1] <= 0?-1:record[1]);
        }

        count = BattleScene.current.actorQueue.size();
        battlePacket.writeShort(count);

        for(int i = 0; i < count; ++i) {
            int[] used = (int[])BattleScene.current.actorQueue.elementAt(i);
            battlePacket.writeByte(used[0]);
            battlePacket.writeShort(used[1]);
            battlePacket.writeInt(used[2]);
        }

        count = BattleScene.current.actorList.size();
        battlePacket.writeShort(count);

        for(int i = 0; i < count; ++i) {
            Integer caught = (Integer)BattleScene.current.actorList.elementAt(i);
            battlePacket.writeShort(caught.intValue());
        }

    }

    /*
        写入卡片数据
    */
    private static void writeFighterInfo(Packet pack, Npc actor) {
        // The fields are written in the order the status packet expects: facing, HP, max HP, MP,
        // max MP.
        pack.writeShort(actor.facing);
        pack.writeInt(actor.getHp());
        pack.writeInt(actor.getMaxHp());
        pack.writeInt(actor.getMp());
        pack.writeInt(actor.getMaxMp());
    }

    // 为敌方生成攻击目标指令; 混乱时随机攻击同伴
    private static Packet createTargetPacket(Npc actor, Npc[] enemies, Npc hero, Npc pet) {
        // With stat11 set, a card picks at random among other living cards on its own side.
        // Otherwise it targets the hero or pet: the only one alive, or a coin flip that falls back
        // to the hero when the pet has stat3, stat13 or stat2. A dead hero with a stat13 pet gives
        // target -1, which 2306 treats as no attack.
        Vector candidates = new Vector();
        if(actor.stat11 == 1) {
            for(int i = 0; i < enemies.length; ++i) {
                if(enemies[i] != null && enemies[i].getHp() > 0 && enemies[i].facing != actor.facing) {
                    candidates.addElement(new Integer(enemies[i].facing));
                }
            }
        }

        int target;
        if(candidates.size() > 0) {
            target = ((Integer)candidates.elementAt(RectUtil.nextRandom(candidates.size()))).intValue();
        } else if(pet == null) {
            target = hero.facing;
        } else if(hero.getHp() <= 0) {
            target = pet.stat13 == 1?-1:pet.facing;
        } else if(pet.getHp() <= 0) {
            target = hero.facing;
        } else {
            target = RectUtil.nextRandom(2) == 0?hero.facing:pet.facing;
            if(target == pet.facing) {
                target = pet.stat3 != 1 && pet.stat13 != 1 && pet.stat2 != 1?target:hero.facing;
            }
        }
        // The layout matches command 2306: a skipped byte, then the target byte.
        Packet command = MainMIDlet.connection.createPacket((byte)9, (byte)2);
        command.writeByte(-1);
        command.writeByte(target);
        return command;
    }

    /**
     * Type 8 record: fighter facing and flag byte. It is used both for flee results and for a pet
     * leaving.
     */
    private static void writeFlag(DataOutputStream doStream, int id, byte flag) throws IOException {
        doStream.writeByte(8);
        doStream.writeShort(id);
        doStream.writeByte(flag);
        nextSeq();
    }

    // 解除隐身
    private static void writeFighterEffects(DataOutputStream doStream, Npc actor) throws IOException {
        // Runs whenever a fighter casts, uses an item or guards. stat13 is cleared and every
        // stealth-named entry is undone in all three lists.
        actor.stat13 = 0;
        writeStealthEffects(doStream, actor, actor.stateList1, actor.facing);
        writeStealthEffects(doStream, actor, actor.stateList3, actor.facing);
        writeStealthEffects(doStream, actor, actor.stateList2, actor.facing);
    }

    /**
     * Matches on the definition's name. Entries are collected first and removed afterwards, so the
     * scan never sees the list shrink.
     */
    private static void writeStealthEffects(DataOutputStream doStream, Npc actor, Vector effects, int id) throws IOException {
        Vector stealthBuf = new Vector();

        for(int i = 0; i < effects.size(); ++i) {
            Object[] entry;
            ActorCloner effect;
            if((effect = (ActorCloner)(entry = (Object[])effects.elementAt(i))[0]).getName().indexOf("隐身") != -1) {
                stealthBuf.addElement(entry);
            }
        }

        for(int i = 0; i < stealthBuf.size(); ++i) {
            Object[] entry = (Object[])stealthBuf.elementAt(i);
            ActorCloner effect = (ActorCloner)entry[0];
            applyEffect(actor, entry, true);
            String icon = effect.getString2("icon");
            if(!"".equals(icon)) {
                writeIconHide(doStream, id, icon);
            }
            effects.removeElement(entry);
        }

    }

    /**
     * Hints of 9 and above index enemies[hint - 9]. If that enemy is dead, captured or fled, the
     * first eligible enemy is used instead, falling back to the original pick. Hints below 4 mean
     * the hero, and the rest mean the pet.
     */
    private static Npc pickSkillTarget(short targetHint, Npc player, Npc pet, Npc[] enemies) {
        Npc target;
        if(targetHint >= 9) {
            if((target = enemies[targetHint - 9]).getHp() > 0 && target.stat1 != 1 && target.stat2 != 1) {
                return target;
            }

            for(int i = 0; i < enemies.length; ++i) {
                if(enemies[i] != null && enemies[i].getHp() > 0 && enemies[i].stat1 != 1 && enemies[i].stat2 != 1) {
                    return enemies[i];
                }
            }

            return target;
        }

        target = targetHint - 4 < 0?player:pet;
        return target;
    }

    // 写战斗动画
    private static void writeActionList(DataOutputStream doStream, int target, Vector targets, String name) throws IOException {
        // Type 0 record: actor, hit count, then per hit the target, crit byte, HP change, counter
        // byte and counter change, ending with the skill name, empty for plain attacks.
        doStream.writeByte(0);
        doStream.writeShort(target);
        doStream.writeShort(targets.size());

        for(int i = 0; i < targets.size(); ++i) {
            int[] hit = (int[])targets.elementAt(i);
            doStream.writeShort(hit[0]);
            doStream.writeByte(hit[1]);
            doStream.writeInt(hit[2]);
            doStream.writeByte(hit[3]);
            doStream.writeInt(hit[4]);
        }

        doStream.writeUTF(name);
        nextSeq();
    }

    /**
     * Type 13 record carrying only the fighter's facing.
     */
    private static void writeTurnWait(DataOutputStream doStream, int id) throws IOException {
        doStream.writeByte(13);
        doStream.writeShort(id);
        nextSeq();
    }

    /**
     * Type 6 record: actor, skill name, "anmt" value, then per hit the target, crit byte and
     * amount.
     */
    private static void writeSkillHits(DataOutputStream doStream, int actorId, Vector hits, ItemInfo skill) throws IOException {
        doStream.writeByte(6);
        doStream.writeShort(actorId);
        doStream.writeUTF(skill.getName());
        doStream.writeUTF(skill.getString2("anmt"));
        doStream.writeShort(hits.size());

        for(int i = 0; i < hits.size(); ++i) {
            int[] hit = (int[])hits.elementAt(i);
            doStream.writeShort(hit[0]);
            doStream.writeByte(hit[1]);
            doStream.writeInt(hit[2]);
        }

        nextSeq();
    }

    /*技能结算*/
    private static void writeSkillTargets(DataOutputStream doStream, int actorId, Vector targetIds, ItemInfo skill) throws IOException {
        // Type 3 record: like type 6, but listing target facings only, with no amounts.
        doStream.writeByte(3);
        doStream.writeShort(actorId);
        doStream.writeUTF(skill.getName());
        doStream.writeUTF(skill.getString2("anmt"));
        doStream.writeShort(targetIds.size());

        for(int i = 0; i < targetIds.size(); ++i) {
            doStream.writeShort(((Integer)targetIds.elementAt(i)).intValue());
        }

        nextSeq();
    }

    /**
     * Type 2 record for a single attribute change; the fixed short 1 is the entry count.
     */
    private static void writeAttrDelta(DataOutputStream doStream, int id, String name, int value) throws IOException {
        doStream.writeByte(2);
        doStream.writeShort(id);
        doStream.writeShort(1);
        doStream.writeUTF(name);
        doStream.writeInt(value);
        nextSeq();
    }

    /**
     * Types 14 and 15 show and hide a single icon on a fighter.
     */
    private static void writeIconShow(DataOutputStream doStream, int id, String icon) throws IOException {
        doStream.writeByte(14);
        doStream.writeShort(id);
        doStream.writeShort(1);
        doStream.writeUTF(icon);
        nextSeq();
    }

    private static void writeIconHide(DataOutputStream doStream, int id, String name) throws IOException {
        doStream.writeByte(15);
        doStream.writeShort(id);
        doStream.writeShort(1);
        doStream.writeUTF(name);
        nextSeq();
    }

    /**
     * The sum of "fgxs", "wgxs" and "value", floored at 1, so heals and revives always restore
     * something.
     */
    private static int skillBaseValue(ItemInfo skill) {
        int value = skill.getInt2("fgxs") + skill.getInt2("wgxs") + skill.getInt2("value");
        if(value <= 0) {
            value = 1;
        }

        return value;
    }

    /**
     * Example: power 200 with a hit factor of 10 gives 90 * 200 / 100 = 180. A factor of 100 or
     * more gives 1.
     */
    private static int computeSkillDamage(Npc attacker, Npc defender, ItemInfo skill) {
        int basePower = skill.getInt2("fgxs") + skill.getInt2("wgxs") + skill.getInt2("value");
        int computeRnst = (100 - computeHitFactor(attacker, defender)) * basePower / 100;
        if(computeRnst <= 0) {
            computeRnst = 1;
        }

        return computeRnst;
    }

    private static int computeReducedDamage(Npc attacker, Npc defender, int originalDamage) {
        int computeRnst = (originalDamage * 100 - computeHitFactor(attacker, defender) *
                               originalDamage) / 100;
        if(computeRnst <= 0) {
            computeRnst = 1;
        }

        return computeRnst;
    }

    /**
     * The defender's "wlfy" plus twice its "strth", divided by the attacker's grade plus 9, read
     * as a percentage cut. Example: 100 + 100 over grade 11 gives 10.
     */
    private static int computeHitFactor(Npc attacker, Npc defender) {
        return (defender.getInt2("wlfy") + (defender.getInt2("strth") << 1)) /
                   (attacker.getGrade3() + 9);
    }

    /**
     * "bjsh" is in ten-thousandths of extra damage. Example: bjsh 5000 turns 100 into 150.
     */
    private static int applyBonusRate(int target, Npc actor) {
        long boosted = target * (10000 + actor.getInt2("bjsh"));
        return (int)(boosted / 10000L);
    }

    /**
     * The attribute is a chance out of 3000. Example: 600 succeeds when the roll is at most 600.
     */
    private static boolean rollAttrChance(String attrKey, Npc actor) {
        int chance = actor.getInt2(attrKey);
        if(chance < RectUtil.nextRandom(3000)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Example: xiuwei 500 and grade 20 give 110000 against a roll out of 10000000, about 1.1%.
     */
    private static boolean canTriggerExtra(Npc target) {
        return 100000 + target.getXiuwei() * target.getGrade3() >= RectUtil.nextRandom(10000000);
    }

    /**
     * MP pays for anyone. Fighters named "pet" may use only MP, and others may instead use anger
     * ("lquse") or "huol" ("hluse"). A cost of 0 never qualifies, so a skill with no cost returns
     * false.
     */
    public static boolean canAffordSkill(ItemInfo skill, Npc caster) {
        int cost;
        if(skill == null) {
            return false;
        } else if((cost = skill.getInt2("mpuse")) > 0 && caster.getMp() >= cost) {
            return true;
        } else if(caster.isNamed("pet")) {
            return false;
        } else if((cost = skill.getInt2("lquse")) > 0 && caster.getInt2("anger") >= cost) {
            return true;
        } else if((cost = skill.getInt2("hluse")) > 0 && caster.getInt2("huol") >= cost) {
            return true;
        } else {
            return false;
        }
    }

    // 灵音咒, 先发制人
    public static void applyPreemptiveSkill(Npc npc, ItemInfo skill) {
        // Only the two named skills act. Their self effects go straight into stateList2, skipping
        // the stateList1 flush, so they work from the next tick.
        String name = skill.getName();
        if(!"灵音咒".equals(name) && !"先发制人".equals(name)) {
            return;
        }

        // Resolves through the fields, so setupFighters must already have run for this fighter.
        Npc fighter = findAlly(npc);
        ItemList effects = skill.getEffects();
        Vector selfEffects = collectAimedEffects(effects, "self");

        for(int i = 0; i < selfEffects.size(); ++i) {
            Object[] entry;
            if((entry = buildEffectEntry(fighter, fighter, (ActorCloner)selfEffects.elementAt(i))) != null) {
                addEffectOnce(fighter.stateList2, entry);
            }
        }

        // Every entry in the passed npc's stateList2 is applied to the fighter object and added to
        // its stateList3 when that type/event is missing there.
        for(int i = 0; i < npc.stateList2.size(); ++i) {
            Object[] entry = (Object[])npc.stateList2.elementAt(i);
            String type = ((ActorCloner)entry[0]).getString2("type");
            String event = ((ActorCloner)entry[0]).getString2("event");
            applyEffect(fighter, entry, false);
            if(findEffect(fighter.stateList3, type, event) == null) {
                fighter.stateList3.addElement(entry);
            }
        }

    }
}
