package org.evrivel.bootstrap;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.IincInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public final class AOTypedIdentityPrearm {
  private static final int IMAGE_LIMIT = 8 * 1024 * 1024;
  private static volatile Map<String, List<Plan>> ready;
  private static final Set<String> armed = ConcurrentHashMap.newKeySet();
  private static final Set<String> originalInvoked = ConcurrentHashMap.newKeySet();
  private static final AtomicLong publicationRevision = new AtomicLong();

  public static long receiptsRevision() {
    return publicationRevision.get();
  }

  private static final Map<String, LongAdder[]> measuredCalls = new ConcurrentHashMap<>();

  private static long lastWorldEpoch;

  public static volatile long worldEpoch;

  public static void sampleCall(String id, boolean candidate) {
    if (worldEpoch == 0 || id == null) {
      return;
    }
    var totals =
        measuredCalls.computeIfAbsent(
            id,
            ignored ->
                new LongAdder[] {new LongAdder(), new LongAdder()});
    totals[candidate ? 1 : 0].increment();
  }

  public static long[] sampleCounts(String id) {
    var totals = measuredCalls.get(id);
    return totals == null ? new long[] {0, 0} : new long[] {totals[0].sum(), totals[1].sum()};
  }

  public static synchronized void beginWorldObservation() {
    originalInvoked.clear();
    measuredCalls.clear();
    lastWorldEpoch = lastWorldEpoch == Long.MAX_VALUE ? 1 : lastWorldEpoch + 1;
    worldEpoch = lastWorldEpoch;
    publicationRevision.incrementAndGet();
  }

  public static synchronized void endWorldObservation() {
    worldEpoch = 0L;
    originalInvoked.clear();
    measuredCalls.clear();
    publicationRevision.incrementAndGet();
  }

  private AOTypedIdentityPrearm() {}

  public record Plan(
      String id,
      String pack,
      String world,
      String owner,
      String method,
      String descriptor,
      String baselineHash,
      String candidateHash,
      byte[] original,
      byte[] candidate) {
    public Plan {
      original = original.clone();
      candidate = candidate.clone();
    }

    public byte[] original() {
      return original.clone();
    }

    public byte[] candidate() {
      return candidate.clone();
    }
  }

  public static synchronized void reload() {
    ready = null;
    armed.clear();
    originalInvoked.clear();
    measuredCalls.clear();
    publicationRevision.incrementAndGet();
  }

  public static void noteOriginalInvocation(String id) {
    // Records an entry into the parked original body while a world is being observed.
    if (worldEpoch == 0L || id == null || !id.matches("[0-9a-f]{64}")) {
      return;
    }
    if (originalInvoked.add(id)) {
      publicationRevision.incrementAndGet();
    }
  }

  public static String[] originalInvocationReceipts() {
    return originalInvoked.stream().sorted().toArray(String[]::new);
  }

  public static String[] armedReceipts() {
    return armed.stream().sorted().toArray(String[]::new);
  }

  public static Set<String> targets() {
    return load().keySet();
  }

  private static Map<String, List<Plan>> load() {
    var local = ready;
    if (local != null) {
      return local;
    }
    synchronized (AOTypedIdentityPrearm.class) {
      if (ready != null) {
        return ready;
      }
      var collected = new HashMap<String, List<Plan>>();
      var game = AODynamicPrearm.gameDirectory();
      if (game != null) {
        var dir = game.resolve("config/adaptive optimization/generated/maintenance/prearmed");
        if (Files.isDirectory(dir, LinkOption.NOFOLLOW_LINKS) && safe(dir, game)) {
          try (var files = Files.list(dir)) {
            for (var selector :
                files
                    .filter(
                        f ->
                            f.getFileName().toString().startsWith("typed-selection-")
                                && f.getFileName().toString().endsWith(".selection"))
                    .toList()) {
              try {
                if (!safe(selector, game) || Files.size(selector) > IMAGE_LIMIT) {
                  continue;
                }
                var raw = Files.readString(selector, StandardCharsets.UTF_8);
                var multi = raw.startsWith("AO_TYPED_IDENTITY_SELECTION_V2\n");
                if (!multi && !raw.startsWith("AO_TYPED_IDENTITY_SELECTION_V1\n")) {
                  continue;
                }
                var selection = fields(raw);
                var target = selection.get("target");
                if (!validName(target)
                    || !validHash(selection.get("pack"))
                    || !validHash(selection.get("world"))
                    || !validHash(selection.get("baseline"))
                    || !"DORMANT_ONLY_NOT_A_GRANT".equals(selection.get("authority"))
                    || !selector
                        .getFileName()
                        .toString()
                        .equals("typed-selection-" + sha(target.getBytes(StandardCharsets.UTF_8))
                            + ".selection")) {
                  continue;
                }
                var ids = multi ? selection.get("ids") : selection.get("id");
                if (ids == null || ids.isEmpty()) {
                  continue;
                }
                var candidates = multi ? ids.split(",", -1) : new String[] {ids};
                var accepted = new ArrayList<Plan>();
                var methods = new HashSet<String>();
                var uniqueIds = new HashSet<String>();
                var valid = true;
                for (var id : candidates) {
                  if (!validHash(id) || !uniqueIds.add(id)) {
                    valid = false;
                    break;
                  }
                  var manifest = dir.resolve(id + ".contract");
                  var baseline = dir.resolve(id + ".original.class");
                  var image = dir.resolve(id + ".candidate.class");
                  if (!safe(manifest, game)
                      || !safe(baseline, game)
                      || !safe(image, game)
                      || Files.size(manifest) > 4096L
                      || Files.size(baseline) > IMAGE_LIMIT
                      || Files.size(image) > IMAGE_LIMIT) {
                    valid = false;
                    break;
                  }
                  var contract = Files.readString(manifest, StandardCharsets.UTF_8);
                  if (!contract.startsWith("AO_TYPED_IDENTITY_PREARM_V1\n")) {
                    valid = false;
                    break;
                  }
                  var data = fields(contract);
                  var method = data.get("method");
                  var desc = data.get("descriptor");
                  if (!target.equals(data.get("target"))
                      || !selection.get("pack").equals(data.get("pack"))
                      || !selection.get("world").equals(data.get("world"))
                      || !selection.get("baseline").equals(data.get("baseline"))
                      || (!multi
                          && !selection.get("candidate").equals(data.get("candidate")))
                      || !validMethod(method)
                      || method.startsWith("ao$typed")
                      || !validDescriptor(desc)
                      || !methods.add(method + "\u0000" + desc)
                      || !validHash(data.get("baseline"))
                      || !validHash(data.get("candidate"))
                      || !"DORMANT_ONLY_NOT_A_GRANT".equals(data.get("authority"))
                      || !"EXACT_LOCAL_INTEGER_IDENTITY_RECONSTRUCTIBLE"
                          .equals(data.get("proof"))) {
                    valid = false;
                    break;
                  }
                  var before = Files.readAllBytes(baseline);
                  var after = Files.readAllBytes(image);
                  if (!data.get("baseline").equals(sha(before))
                      || !data.get("candidate").equals(sha(after))) {
                    valid = false;
                    break;
                  }
                  if (AOClassPatchCompatibility.spongeMixin(before)
                      || AOClassPatchCompatibility.spongeMixin(after)) {
                    System.out.println(
                        "AO_MINIMAL phase=TYPED_PREARM_RESEARCH_DEFERRED reason=SPONGE_MIXIN_CLASS"
                            + " target="
                            + target
                            + " retained=true active=false");
                    valid = false;
                    break;
                  }
                  var expected =
                      sha(
                          (data.get("pack")
                                  + "|"
                                  + data.get("world")
                                  + "|"
                                  + target
                                  + "|"
                                  + method
                                  + "|"
                                  + desc
                                  + "|"
                                  + data.get("baseline")
                                  + "|"
                                  + data.get("candidate"))
                              .getBytes(StandardCharsets.UTF_8));
                  if (!id.equals(expected)
                      || !independentProof(before, after, method, desc)) {
                    valid = false;
                    break;
                  }
                  accepted.add(
                      new Plan(
                          id,
                          data.get("pack"),
                          data.get("world"),
                          target,
                          method,
                          desc,
                          data.get("baseline"),
                          data.get("candidate"),
                          before,
                          after));
                }
                if (valid && !accepted.isEmpty()) {
                  collected.putIfAbsent(target, List.copyOf(accepted));
                }
              } catch (IOException | RuntimeException ignored) {
              }
            }
          } catch (IOException | RuntimeException ignored) {
          }
        }
      }
      ready = Map.copyOf(collected);
      if (!ready.isEmpty()) {
        System.out.println(
            "AO_MINIMAL phase=TYPED_IDENTITY_BOOT_DISCOVERED count="
                + ready.values().stream().mapToInt(List::size).sum()
                + " classes="
                + ready.size()
                + " authority=DORMANT_ONLY");
      }
      return ready;
    }
  }

  public static boolean transform(ClassNode node, String backend) {
    if (node == null || node.name == null || AOClassPatchCompatibility.spongeMixin(node)) {
      return false;
    }
    var plans = load().get(node.name);
    if (plans == null || plans.isEmpty()) {
      return false;
    }
    // Capture the class bytes before any ClassNode mutation.
    var baselineHash = sha(nodeBytes(node));
    // Re-check every plan before the first mutation.
    for (var plan : plans) {
      if (!plan.baselineHash().equals(baselineHash)
          || !independentProof(plan.original(), plan.candidate(), plan.method(), plan.descriptor())) {
        return false;
      }
    }
    var candidateNode = new ClassNode(Opcodes.ASM9);
    try {
      node.accept(candidateNode);
    } catch (RuntimeException | LinkageError invalid) {
      return false;
    }
    for (var plan : plans) {
      if (!applyPlan(candidateNode, plan)) {
        return false;
      }
    }
    // Commit only after transformation of every plan succeeds; otherwise the loader's class is
    // left untouched.
    node.fields.clear();
    node.fields.addAll(candidateNode.fields);
    node.methods.clear();
    node.methods.addAll(candidateNode.methods);
    for (var plan : plans) {
      if (armed.add(
          plan.id()
              + "|"
              + plan.pack()
              + "|"
              + plan.world()
              + "|"
              + plan.owner()
              + "|"
              + plan.method()
              + "|"
              + plan.id().substring(0, 20))) {
        publicationRevision.incrementAndGet();
      }
      System.out.println(
          "AO_MINIMAL phase=TYPED_IDENTITY_PHYSICAL_ARMED target="
              + plan.owner()
              + " method="
              + plan.method()
              + " descriptor="
              + plan.descriptor()
              + " backend="
              + backend
              + " active=false rollback=volatile_switch");
    }
    return true;
  }

  private static boolean applyPlan(ClassNode node, Plan plan) {
    try {
      if ((node.access & (Opcodes.ACC_INTERFACE | Opcodes.ACC_ANNOTATION | Opcodes.ACC_MODULE)) != 0
          || AOClassPatchCompatibility.spongeMixin(node)) {
        return false;
      }
      var method = find(node, plan.method(), plan.descriptor());
      var baseline = new ClassNode();
      new ClassReader(plan.original()).accept(baseline, 0);
      var candidateClass = new ClassNode();
      new ClassReader(plan.candidate()).accept(candidateClass, 0);
      var backup = find(baseline, plan.method(), plan.descriptor());
      var candidate = find(candidateClass, plan.method(), plan.descriptor());
      if (method == null
          || backup == null
          || candidate == null
          || plan.method().startsWith("<")
          || (method.access
                  & (Opcodes.ACC_ABSTRACT
                      | Opcodes.ACC_NATIVE
                      | Opcodes.ACC_BRIDGE
                      | Opcodes.ACC_SYNCHRONIZED))
              != 0) {
        return false;
      }
      var suffix = plan.id().substring(0, 20);
      var switchName = "ao$typedEnable$" + suffix;
      var entered = "ao$typedEntered$" + suffix;
      var completed = "ao$typedCompleted$" + suffix;
      var observed = "ao$typedObservedEpoch$" + suffix;
      var monitor = "ao$typedMonitor$" + suffix;
      var originalName = "ao$typedOriginal$" + suffix;
      var optimized = "ao$typedOptimized$" + suffix;
      for (var f : node.fields) {
        if (f.name.equals(switchName)
            || f.name.equals(entered)
            || f.name.equals(completed)
            || f.name.equals(observed)
            || f.name.equals(monitor)) {
          return false;
        }
      }
      for (var existingMethod : node.methods) {
        if (existingMethod.name.equals(originalName) || existingMethod.name.equals(optimized)) {
          return false;
        }
      }
      var staticMethod = (method.access & Opcodes.ACC_STATIC) != 0;
      var helperAccess =
          Opcodes.ACC_PRIVATE
              | Opcodes.ACC_SYNTHETIC
              | (staticMethod ? Opcodes.ACC_STATIC : 0);
      // Park both bodies as private synthetic helpers without the original's annotations.
      backup.name = originalName;
      backup.access = helperAccess;
      candidate.name = optimized;
      candidate.access = helperAccess;
      stripAnnotations(backup);
      stripAnnotations(candidate);
      node.fields.add(new FieldNode(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_VOLATILE, switchName, "Z", null, null));
      node.fields.add(new FieldNode(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_VOLATILE, entered, "Z", null, null));
      node.fields.add(new FieldNode(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_VOLATILE, completed, "Z", null, null));
      node.fields.add(new FieldNode(Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_VOLATILE, observed, "J", null, null));
      node.fields.add(new FieldNode(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_VOLATILE, monitor, "Z", null, null));
      method.instructions.clear();
      method.tryCatchBlocks.clear();
      method.localVariables = null;
      method.visibleLocalVariableAnnotations = null;
      method.invisibleLocalVariableAnnotations = null;
      var code = method.instructions;
      var active = new LabelNode();
      code.add(new FieldInsnNode(Opcodes.GETSTATIC, node.name, switchName, "Z"));
      code.add(new JumpInsnNode(Opcodes.IFNE, active));
      // Report the original path once per observed world epoch.
      var alreadyObserved = new LabelNode();
      code.add(
          new FieldInsnNode(
              Opcodes.GETSTATIC,
              "org/evrivel/bootstrap/AOTypedIdentityPrearm",
              "worldEpoch",
              "J"));
      code.add(new InsnNode(Opcodes.LCONST_0));
      code.add(new InsnNode(Opcodes.LCMP));
      code.add(new JumpInsnNode(Opcodes.IFEQ, alreadyObserved));
      code.add(new FieldInsnNode(Opcodes.GETSTATIC, node.name, observed, "J"));
      code.add(
          new FieldInsnNode(
              Opcodes.GETSTATIC,
              "org/evrivel/bootstrap/AOTypedIdentityPrearm",
              "worldEpoch",
              "J"));
      code.add(new InsnNode(Opcodes.LCMP));
      code.add(new JumpInsnNode(Opcodes.IFEQ, alreadyObserved));
      code.add(
          new FieldInsnNode(
              Opcodes.GETSTATIC,
              "org/evrivel/bootstrap/AOTypedIdentityPrearm",
              "worldEpoch",
              "J"));
      code.add(new FieldInsnNode(Opcodes.PUTSTATIC, node.name, observed, "J"));
      code.add(new LdcInsnNode(plan.id()));
      code.add(
          new MethodInsnNode(
              Opcodes.INVOKESTATIC,
              "org/evrivel/bootstrap/AOTypedIdentityPrearm",
              "noteOriginalInvocation",
              "(Ljava/lang/String;)V",
              false));
      code.add(alreadyObserved);
      code.add(new FrameNode(Opcodes.F_SAME, 0, null, 0, null));
      emitCall(code, node.name, originalName, plan.descriptor(), staticMethod);
      emitSampleIfMonitored(code, node.name, monitor, plan.id(), plan.descriptor(), false);
      code.add(new InsnNode(Type.getReturnType(plan.descriptor()).getOpcode(Opcodes.IRETURN)));
      code.add(active);
      code.add(new FrameNode(Opcodes.F_SAME, 0, null, 0, null));
      code.add(new InsnNode(Opcodes.ICONST_1));
      code.add(new FieldInsnNode(Opcodes.PUTSTATIC, node.name, entered, "Z"));
      emitCall(code, node.name, optimized, plan.descriptor(), staticMethod);
      code.add(new InsnNode(Opcodes.ICONST_1));
      code.add(new FieldInsnNode(Opcodes.PUTSTATIC, node.name, completed, "Z"));
      emitSampleIfMonitored(code, node.name, monitor, plan.id(), plan.descriptor(), true);
      code.add(new InsnNode(Type.getReturnType(plan.descriptor()).getOpcode(Opcodes.IRETURN)));
      var localSlots = staticMethod ? 0 : 1;
      for (var t : Type.getArgumentTypes(plan.descriptor())) {
        localSlots += t.getSize();
      }
      method.maxLocals = localSlots;
      method.maxStack = Math.max(4, method.maxLocals + 2);
      node.methods.add(backup);
      node.methods.add(candidate);
      return true;
    } catch (RuntimeException | LinkageError unsupported) {
      return false;
    }
  }

  private static void emitSampleIfMonitored(
      InsnList code,
      String owner,
      String monitor,
      String id,
      String descriptor,
      boolean candidate) {
    var returnType = Type.getReturnType(descriptor);
    var done = new LabelNode();
    code.add(new FieldInsnNode(Opcodes.GETSTATIC, owner, monitor, "Z"));
    code.add(new JumpInsnNode(Opcodes.IFEQ, done));
    code.add(new LdcInsnNode(id));
    code.add(new InsnNode(candidate ? Opcodes.ICONST_1 : Opcodes.ICONST_0));
    code.add(
        new MethodInsnNode(
            Opcodes.INVOKESTATIC,
            "org/evrivel/bootstrap/AOTypedIdentityPrearm",
            "sampleCall",
            "(Ljava/lang/String;Z)V",
            false));
    code.add(done);
    Object returnStack =
        switch (returnType.getSort()) {
          case Type.VOID -> null;
          case Type.ARRAY -> returnType.getDescriptor();
          case Type.OBJECT -> returnType.getInternalName();
          case Type.FLOAT -> Opcodes.FLOAT;
          case Type.LONG -> Opcodes.LONG;
          case Type.DOUBLE -> Opcodes.DOUBLE;
          default -> Opcodes.INTEGER;
        };
    if (returnStack == null) {
      code.add(new FrameNode(Opcodes.F_SAME, 0, null, 0, null));
    } else {
      code.add(new FrameNode(Opcodes.F_SAME1, 0, null, 1, new Object[] {returnStack}));
    }
  }

  private static void emitCall(
      InsnList out,
      String owner,
      String helper,
      String descriptor,
      boolean staticCall) {
    var index = staticCall ? 0 : 1;
    if (!staticCall) {
      out.add(new VarInsnNode(Opcodes.ALOAD, 0));
    }
    for (var t : Type.getArgumentTypes(descriptor)) {
      out.add(new VarInsnNode(t.getOpcode(Opcodes.ILOAD), index));
      index += t.getSize();
    }
    out.add(
        new MethodInsnNode(
            staticCall ? Opcodes.INVOKESTATIC : Opcodes.INVOKESPECIAL,
            owner,
            helper,
            descriptor,
            false));
  }

  private static void stripAnnotations(MethodNode m) {
    m.visibleAnnotations = null;
    m.invisibleAnnotations = null;
    m.visibleTypeAnnotations = null;
    m.invisibleTypeAnnotations = null;
    m.visibleParameterAnnotations = null;
    m.invisibleParameterAnnotations = null;
    m.annotationDefault = null;
  }

  public static boolean hasResearchCandidate(ClassNode node) {
    if (node == null || node.methods == null) {
      return false;
    }
    for (var field : node.fields == null ? List.<FieldNode>of() : node.fields) {
      if (field.name.startsWith("ao$typedEnable$")) {
        return false;
      }
    }
    try {
      for (var method : node.methods) {
        if (method.name.startsWith("<")
            || method.name.startsWith("ao$typed")
            || (method.access
                    & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE | Opcodes.ACC_SYNTHETIC))
                != 0) {
          continue;
        }
        for (var insn = method.instructions.getFirst(); insn != null; insn = insn.getNext()) {
          var next = insn.getNext();
          var third = next == null ? null : next.getNext();
          var fourth = third == null ? null : third.getNext();
          if (neutralStackOrLocalLaw(insn, next) != null
              || duplicateLaw(insn, next) != null
              || sameLocalLaw(insn, next, third) != null
              || twoStep(insn, next, third, fourth) != null
              || twoStepLong(insn, next, third, fourth) != null
              || next != null
                  && (powerOfTwoShift(insn, next) >= 0 || isExactLaw(insn, next))) {
            return true;
          }
        }
      }
      return false;
    } catch (RuntimeException | LinkageError ignored) {
      return false;
    }
  }

  private static boolean independentProof(
      byte[] original, byte[] replacement, String method, String descriptor) {
    try {
      var before = new ClassNode();
      new ClassReader(original).accept(before, 0);
      if (!before.name.equals(new ClassReader(replacement).getClassName())) {
        return false;
      }
      var methodNode = find(before, method, descriptor);
      if (methodNode == null
          || method.startsWith("<")
          || (methodNode.access
                  & (Opcodes.ACC_ABSTRACT
                      | Opcodes.ACC_NATIVE
                      | Opcodes.ACC_BRIDGE
                      | Opcodes.ACC_SYNCHRONIZED))
              != 0) {
        return false;
      }
      var count = 0;
      var current = methodNode.instructions.getFirst();
      while (current != null) {
        var following = current.getNext();
        if (neutralStackOrLocalLaw(current, following) != null) {
          var next = following;
          if (following != null && neutralStackOrLocalLaw(current, following).twoInstructions()) {
            next = following.getNext();
            methodNode.instructions.remove(following);
            methodNode.instructions.remove(current);
          } else {
            methodNode.instructions.remove(current);
          }
          current = next;
          count++;
          continue;
        }
        if (following != null) {
          var second = following.getNext();
          var last = second == null ? null : second.getNext();
          var duplicated = duplicateLaw(current, following);
          if (duplicated != null) {
            var next = following.getNext();
            if (duplicated.isZero()) {
              methodNode.instructions.set(
                  current, new InsnNode(duplicated.isLong() ? Opcodes.POP2 : Opcodes.POP));
              methodNode.instructions.set(
                  following, new InsnNode(duplicated.isLong() ? Opcodes.LCONST_0 : Opcodes.ICONST_0));
            } else {
              methodNode.instructions.remove(current);
              methodNode.instructions.remove(following);
            }
            current = next;
            count++;
            continue;
          }
          var local = sameLocalLaw(current, following, second);
          if (local != null) {
            var next = second.getNext();
            if (local.isZero()) {
              methodNode.instructions.set(current, new InsnNode(local.isLong() ? Opcodes.LCONST_0 : Opcodes.ICONST_0));
            }
            methodNode.instructions.remove(following);
            methodNode.instructions.remove(second);
            current = next;
            count++;
            continue;
          }
          var folded = twoStep(current, following, second, last);
          if (folded != null) {
            var next = last.getNext();
            if (folded.neutral()) {
              methodNode.instructions.remove(current);
              methodNode.instructions.remove(following);
              methodNode.instructions.remove(second);
              methodNode.instructions.remove(last);
            } else {
              methodNode.instructions.set(current, intConstant(folded.value()));
              methodNode.instructions.set(following, new InsnNode(folded.opcode()));
              methodNode.instructions.remove(second);
              methodNode.instructions.remove(last);
            }
            current = next;
            count++;
            continue;
          }
          var longFolded = twoStepLong(current, following, second, last);
          if (longFolded != null) {
            var next = last.getNext();
            if (longFolded.neutral()) {
              methodNode.instructions.remove(current);
              methodNode.instructions.remove(following);
              methodNode.instructions.remove(second);
              methodNode.instructions.remove(last);
            } else {
              methodNode.instructions.set(current, longConstant(longFolded.value()));
              methodNode.instructions.set(following, new InsnNode(longFolded.opcode()));
              methodNode.instructions.remove(second);
              methodNode.instructions.remove(last);
            }
            current = next;
            count++;
            continue;
          }
          var shift = powerOfTwoShift(current, following);
          if (shift >= 0) {
            var next = following.getNext();
            methodNode.instructions.set(current, shiftConstant(shift));
            methodNode.instructions.set(
                following, new InsnNode(following.getOpcode() == Opcodes.IMUL ? Opcodes.ISHL : Opcodes.LSHL));
            current = next;
            count++;
            continue;
          }
          if (isExactLaw(current, following)) {
            var next = following.getNext();
            methodNode.instructions.remove(following);
            methodNode.instructions.remove(current);
            current = next;
            count++;
            continue;
          }
        }
        current = following;
      }
      if (count == 0) {
        return false;
      }
      var writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
      before.accept(writer);
      return Arrays.equals(replacement, writer.toByteArray());
    } catch (RuntimeException | LinkageError invalid) {
      return false;
    }
  }

  private record NeutralLaw(boolean twoInstructions) {}

  // Instructions that leave the stack and locals unchanged: IINC by zero, a load stored back
  // into the same slot, DUP/POP, DUP2/POP2 and SWAP/SWAP.
  private static NeutralLaw neutralStackOrLocalLaw(AbstractInsnNode a, AbstractInsnNode b) {
    if (a == null) {
      return null;
    }
    if (a instanceof IincInsnNode increment && increment.incr == 0) {
      return new NeutralLaw(false);
    }
    if (a instanceof VarInsnNode load
        && b instanceof VarInsnNode store
        && load.var == store.var) {
      var expected =
          switch (load.getOpcode()) {
            case Opcodes.ILOAD -> Opcodes.ISTORE;
            case Opcodes.LLOAD -> Opcodes.LSTORE;
            case Opcodes.FLOAD -> Opcodes.FSTORE;
            case Opcodes.DLOAD -> Opcodes.DSTORE;
            case Opcodes.ALOAD -> Opcodes.ASTORE;
            default -> -1;
          };
      if (expected >= 0 && expected == store.getOpcode()) {
        return new NeutralLaw(true);
      }
    }
    if (a instanceof InsnNode
        && b instanceof InsnNode
        && ((a.getOpcode() == Opcodes.DUP && b.getOpcode() == Opcodes.POP)
            || (a.getOpcode() == Opcodes.DUP2 && b.getOpcode() == Opcodes.POP2)
            || (a.getOpcode() == Opcodes.SWAP && b.getOpcode() == Opcodes.SWAP))) {
      return new NeutralLaw(true);
    }
    return null;
  }

  private record DuplicateLaw(boolean isLong, boolean isZero) {}

  private static DuplicateLaw duplicateLaw(AbstractInsnNode duplicated, AbstractInsnNode operation) {
    if (!(duplicated instanceof InsnNode) || !(operation instanceof InsnNode)) {
      return null;
    }
    if (duplicated.getOpcode() == Opcodes.DUP) {
      return switch (operation.getOpcode()) {
        case Opcodes.ISUB, Opcodes.IXOR -> new DuplicateLaw(false, true);
        case Opcodes.IAND, Opcodes.IOR -> new DuplicateLaw(false, false);
        default -> null;
      };
    }
    if (duplicated.getOpcode() == Opcodes.DUP2) {
      return switch (operation.getOpcode()) {
        case Opcodes.LSUB, Opcodes.LXOR -> new DuplicateLaw(true, true);
        case Opcodes.LAND, Opcodes.LOR -> new DuplicateLaw(true, false);
        default -> null;
      };
    }
    return null;
  }

  private record LocalLaw(boolean isLong, boolean isZero) {}

  private static LocalLaw sameLocalLaw(
      AbstractInsnNode first, AbstractInsnNode second, AbstractInsnNode operation) {
    if (!(first instanceof VarInsnNode left)
        || !(second instanceof VarInsnNode right)
        || !(operation instanceof InsnNode)
        || left.var != right.var
        || left.getOpcode() != right.getOpcode()) {
      return null;
    }
    var longs = left.getOpcode() == Opcodes.LLOAD;
    if (left.getOpcode() != Opcodes.ILOAD && !longs) {
      return null;
    }
    return longs
        ? switch (operation.getOpcode()) {
          case Opcodes.LSUB, Opcodes.LXOR -> new LocalLaw(true, true);
          case Opcodes.LAND, Opcodes.LOR -> new LocalLaw(true, false);
          default -> null;
        }
        : switch (operation.getOpcode()) {
          case Opcodes.ISUB, Opcodes.IXOR -> new LocalLaw(false, true);
          case Opcodes.IAND, Opcodes.IOR -> new LocalLaw(false, false);
          default -> null;
        };
  }

  private static int powerOfTwoShift(AbstractInsnNode constantInsn, AbstractInsnNode operation) {
    if (!(operation instanceof InsnNode)) {
      return -1;
    }
    var code = operation.getOpcode();
    var value = constant(constantInsn);
    if (code == Opcodes.IMUL
        && value instanceof Integer boxedInt
        && boxedInt != 1
        && Integer.bitCount(boxedInt) == 1) {
      return Integer.numberOfTrailingZeros(boxedInt);
    }
    if (code == Opcodes.LMUL
        && value instanceof Long boxedLong
        && boxedLong != 1L
        && Long.bitCount(boxedLong) == 1) {
      return Long.numberOfTrailingZeros(boxedLong);
    }
    return -1;
  }

  private record IntPair(int opcode, int value, boolean neutral) {}

  // Accept only a directly adjacent integer-only fold. Examples: x+1-1=x,
  // x|0xff|0xff=x|0xff, x&0xff&0xff=x&0xff, x^9^9=x.
  private static IntPair twoStep(
      AbstractInsnNode firstValue,
      AbstractInsnNode firstOp,
      AbstractInsnNode secondValue,
      AbstractInsnNode secondOp) {
    if (!(firstOp instanceof InsnNode)
        || !(secondOp instanceof InsnNode)
        || !(constant(firstValue) instanceof Integer firstConst)
        || !(constant(secondValue) instanceof Integer secondConst)) {
      return null;
    }
    var firstCode = firstOp.getOpcode();
    var secondCode = secondOp.getOpcode();
    var addition =
        (firstCode == Opcodes.IADD || firstCode == Opcodes.ISUB)
            && (secondCode == Opcodes.IADD || secondCode == Opcodes.ISUB);
    var same = firstCode == secondCode && switch (firstCode) {
      case Opcodes.IMUL, Opcodes.IAND, Opcodes.IOR, Opcodes.IXOR -> true;
      default -> false;
    };
    if (!addition && !same) {
      return null;
    }
    var resultOpcode = addition ? Opcodes.IADD : firstCode;
    var result =
        addition
            ? (firstCode == Opcodes.ISUB ? -firstConst : firstConst)
                + (secondCode == Opcodes.ISUB ? -secondConst : secondConst)
            : switch (firstCode) {
              case Opcodes.IMUL -> firstConst * secondConst;
              case Opcodes.IAND -> firstConst & secondConst;
              case Opcodes.IOR -> firstConst | secondConst;
              case Opcodes.IXOR -> firstConst ^ secondConst;
              default -> firstConst + secondConst;
            };
    var neutral =
        switch (resultOpcode) {
          case Opcodes.IADD, Opcodes.IOR, Opcodes.IXOR -> result == 0;
          case Opcodes.IMUL -> result == 1;
          case Opcodes.IAND -> result == -1;
          default -> false;
        };
    return new IntPair(resultOpcode, result, neutral);
  }

  private static AbstractInsnNode intConstant(int value) {
    if (value >= -1 && value <= 5) {
      return new InsnNode(Opcodes.ICONST_0 + value);
    }
    if (value >= Byte.MIN_VALUE && value <= Byte.MAX_VALUE) {
      return new IntInsnNode(Opcodes.BIPUSH, value);
    }
    if (value >= Short.MIN_VALUE && value <= Short.MAX_VALUE) {
      return new IntInsnNode(Opcodes.SIPUSH, value);
    }
    return new LdcInsnNode(value);
  }

  private record LongPair(int opcode, long value, boolean neutral) {}

  private static LongPair twoStepLong(
      AbstractInsnNode firstValue,
      AbstractInsnNode firstOp,
      AbstractInsnNode secondValue,
      AbstractInsnNode secondOp) {
    if (!(firstOp instanceof InsnNode)
        || !(secondOp instanceof InsnNode)
        || !(constant(firstValue) instanceof Long firstConst)
        || !(constant(secondValue) instanceof Long secondConst)) {
      return null;
    }
    var firstCode = firstOp.getOpcode();
    var secondCode = secondOp.getOpcode();
    var addition =
        (firstCode == Opcodes.LADD || firstCode == Opcodes.LSUB)
            && (secondCode == Opcodes.LADD || secondCode == Opcodes.LSUB);
    var same = firstCode == secondCode && switch (firstCode) {
      case Opcodes.LMUL, Opcodes.LAND, Opcodes.LOR, Opcodes.LXOR -> true;
      default -> false;
    };
    if (!addition && !same) {
      return null;
    }
    var resultOpcode = addition ? Opcodes.LADD : firstCode;
    var result =
        addition
            ? (firstCode == Opcodes.LSUB ? -firstConst : firstConst)
                + (secondCode == Opcodes.LSUB ? -secondConst : secondConst)
            : switch (firstCode) {
              case Opcodes.LMUL -> firstConst * secondConst;
              case Opcodes.LAND -> firstConst & secondConst;
              case Opcodes.LOR -> firstConst | secondConst;
              case Opcodes.LXOR -> firstConst ^ secondConst;
              default -> firstConst + secondConst;
            };
    var neutral =
        switch (resultOpcode) {
          case Opcodes.LADD, Opcodes.LOR, Opcodes.LXOR -> result == 0L;
          case Opcodes.LMUL -> result == 1L;
          case Opcodes.LAND -> result == -1L;
          default -> false;
        };
    return new LongPair(resultOpcode, result, neutral);
  }

  private static AbstractInsnNode longConstant(long value) {
    if (value == 0L) {
      return new InsnNode(Opcodes.LCONST_0);
    }
    if (value == 1L) {
      return new InsnNode(Opcodes.LCONST_1);
    }
    return new LdcInsnNode(value);
  }

  private static AbstractInsnNode shiftConstant(int count) {
    if (count <= 5) {
      return new InsnNode(Opcodes.ICONST_0 + count);
    }
    return new IntInsnNode(Opcodes.BIPUSH, count);
  }

  // The Integer or Long pushed by a constant instruction, or null for anything else.
  private static Object constant(AbstractInsnNode insn) {
    if (insn instanceof InsnNode simple) {
      return switch (simple.getOpcode()) {
        case Opcodes.ICONST_M1 -> -1;
        case Opcodes.ICONST_0 -> 0;
        case Opcodes.ICONST_1 -> 1;
        case Opcodes.ICONST_2 -> 2;
        case Opcodes.ICONST_3 -> 3;
        case Opcodes.ICONST_4 -> 4;
        case Opcodes.ICONST_5 -> 5;
        case Opcodes.LCONST_0 -> 0L;
        case Opcodes.LCONST_1 -> 1L;
        default -> null;
      };
    }
    if (insn instanceof IntInsnNode intInsn
        && (intInsn.getOpcode() == Opcodes.BIPUSH
            || intInsn.getOpcode() == Opcodes.SIPUSH)) {
      return intInsn.operand;
    }
    if (insn instanceof LdcInsnNode ldcInsn
        && (ldcInsn.cst instanceof Integer || ldcInsn.cst instanceof Long)) {
      return ldcInsn.cst;
    }
    return null;
  }

  private static boolean isExactLaw(AbstractInsnNode constantInsn, AbstractInsnNode op) {
    if (!(op instanceof InsnNode)) {
      return false;
    }
    var value = constant(constantInsn);
    var opcode = op.getOpcode();
    if (value instanceof Integer intConst) {
      if (intConst == 0) {
        return switch (opcode) {
          case Opcodes.IADD,
              Opcodes.ISUB,
              Opcodes.IOR,
              Opcodes.IXOR,
              Opcodes.ISHL,
              Opcodes.LSHL,
              Opcodes.ISHR,
              Opcodes.LSHR,
              Opcodes.IUSHR,
              Opcodes.LUSHR -> true;
          default -> false;
        };
      }
      if (intConst == 1) {
        return opcode == Opcodes.IMUL || opcode == Opcodes.IDIV;
      }
      if (intConst == -1) {
        return opcode == Opcodes.IAND;
      }
      return false;
    }
    if (value instanceof Long longConst) {
      if (longConst == 0L) {
        return opcode == Opcodes.LADD
            || opcode == Opcodes.LSUB
            || opcode == Opcodes.LOR
            || opcode == Opcodes.LXOR;
      }
      if (longConst == 1L) {
        return opcode == Opcodes.LMUL || opcode == Opcodes.LDIV;
      }
      return longConst == -1L && opcode == Opcodes.LAND;
    }
    return false;
  }

  private static MethodNode find(ClassNode node, String name, String desc) {
    MethodNode found = null;
    for (var method : node.methods) {
      if (method.name.equals(name) && method.desc.equals(desc)) {
        if (found != null) {
          return null;
        }
        found = method;
      }
    }
    return found;
  }

  private static byte[] nodeBytes(ClassNode node) {
    try {
      var writer = new ClassWriter(0);
      node.accept(writer);
      return writer.toByteArray();
    } catch (RuntimeException | LinkageError invalid) {
      return null;
    }
  }

  private static boolean validDescriptor(String desc) {
    try {
      return desc != null
          && desc.startsWith("(")
          && Type.getMethodType(desc).getReturnType() != null;
    } catch (RuntimeException invalid) {
      return false;
    }
  }

  private static boolean safe(Path file, Path base) {
    if (file == null
        || !file.toAbsolutePath()
            .normalize()
            .startsWith(base.toAbsolutePath().normalize())) {
      return false;
    }
    for (var cursor = file; cursor != null && cursor.startsWith(base); cursor = cursor.getParent()) {
      if (Files.isSymbolicLink(cursor)) {
        return false;
      }
    }
    return Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)
        || Files.isDirectory(file, LinkOption.NOFOLLOW_LINKS);
  }

  private static Map<String, String> fields(String content) {
    var parsed = new HashMap<String, String>();
    for (var line : content.split("\n")) {
      var delimiter = line.indexOf('=');
      if (delimiter > 0
          && parsed.putIfAbsent(line.substring(0, delimiter), line.substring(delimiter + 1)) != null) {
        throw new IllegalArgumentException("Duplicate field");
      }
    }
    return parsed;
  }

  private static boolean validHash(String s) {
    return s != null && s.matches("[0-9a-f]{64}");
  }

  private static boolean validName(String s) {
    return s != null
        && s.matches("[A-Za-z_$][A-Za-z0-9_$]*(/[A-Za-z_$][A-Za-z0-9_$]*)*");
  }

  private static boolean validMethod(String s) {
    return s != null
        && !s.startsWith("<")
        && s.matches("[A-Za-z_$][A-Za-z0-9_$]*");
  }

  private static String sha(byte[] bytes) {
    if (bytes == null || bytes.length > IMAGE_LIMIT) {
      return null;
    }
    try {
      return HexFormat.of()
          .formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    } catch (Exception impossible) {
      throw new IllegalStateException(impossible);
    }
  }
}
