/*
 * Discovers hash-bound prearm contracts and candidate class images under the game directory, and
 * patches one matching class so a chosen static int or long method is wrapped by an injected
 * switch. load scans and validates the contracts once, caching an immutable map from internal
 * class name to a single Prepared plan. transform takes a parsed class, requires its serialized
 * bytes to hash to the plan's baseline, and checks the candidate image with verifiedCandidate. It
 * then renames the original method, adds boolean flag fields and adds a wrapper that either runs
 * the copied candidate body or calls the renamed original. reload drops the cached map and clears
 * all three witness sets, so the next lookup rescans disk.
 */
package org.evrivel.bootstrap;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.LineNumberNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Dormant host for prearmed candidate images. A verified image may wrap one declared pure int/long static
 * method of its target class; the candidate body only runs while the injected enable flag is set.
 */
public final class AODynamicPrearm {
  /**
   * Relative path under "config/adaptive optimization" in the game directory where contracts,
   * candidate images and selection files are read from.
   */
  private static final String PREFIX = "generated/maintenance/prearmed";
  /**
   * Size cap for a candidate image; sha also returns null for longer input, so any hash comparison
   * on oversized data fails.
   */
  private static final int IMAGE_LIMIT = 8 * 1024 * 1024;

  /**
   * One validated contract with its candidate image; the hash fields are 64-character lowercase
   * hex and fieldLayout is empty for non-vector plans.
   */
  public record Prepared(String id, String pack, String world, String target, String method,
                         String descriptor, String baselineHash, String candidateHash,
                         byte[] candidate, boolean vector, String fieldLayout) {
    /**
     * Copies the image on construction and again on each read, so callers cannot change the bytes
     * that were hashed during validation.
     */
    public Prepared { candidate = candidate.clone(); }
    public byte[] candidate() { return candidate.clone(); }
  }

  /**
   * Null until the first load, and again after reload; volatile so the unlocked read in load sees
   * a fully built map.
   */
  private static volatile Map<String, Prepared> ready;
  /**
   * Entries of the form id|pack|world|target|method|suffix, added each time transform arms a
   * non-vector plan.
   */
  private static final Set<String> witnessed = ConcurrentHashMap.newKeySet();
  private static final Set<String> vectorWitnessed = ConcurrentHashMap.newKeySet();
  /**
   * Plan ids reported by injected vector wrappers the first time their fallback path runs.
   */
  private static final Set<String> vectorOriginalInvocations = ConcurrentHashMap.newKeySet();

  private AODynamicPrearm() {}

  /**
   * Uses the same class monitor as the slow path of load, so a reset cannot interleave with a scan
   * in progress.
   */
  public static synchronized void reload() {
    ready = null;
    witnessed.clear();
    vectorWitnessed.clear();
    vectorOriginalInvocations.clear();
  }

  /**
   * Double-checked lazy load: the fast path returns the cached map and only the first caller after
   * a reset scans the directory.
   */
  private static Map<String, Prepared> load() {
    Map<String, Prepared> known = ready;
    if (known != null) return known;
    synchronized (AODynamicPrearm.class) {
      if (ready != null) return ready;
      Map<String, Prepared> loaded = new HashMap<>();
      Map<String, List<Prepared>> byTarget = new HashMap<>();
      Path game = gameDirectory();
      if (game != null) {
        Path dir = game.resolve("config/adaptive optimization").resolve(PREFIX);
        // The directory must be a real directory, not reached through a symbolic link, before any
        // file in it is read.
        if (Files.isDirectory(dir, LinkOption.NOFOLLOW_LINKS) && safePath(dir, game)) {
          try (Stream<Path> stream = Files.list(dir)) {
            // Only .contract files are read, in file name order, so candidates for one target are
            // collected in a repeatable order.
            for (Path file : stream.filter(p -> p.getFileName().toString().endsWith(".contract"))
                .sorted(Comparator.comparing(p -> p.getFileName().toString())).toList()) {
              try {
                if (!safePath(file, game) || Files.size(file) > 4096) continue;
                // The contract's file name stem must be a 64-character hex id, and the image is
                // found by that same id.
                String id = file.getFileName().toString().replace(".contract", "");
                if (!id.matches("[0-9a-f]{64}")) continue;
                Path image = dir.resolve(id + ".candidate.class");
                if (!safePath(image, game) || Files.size(image) > IMAGE_LIMIT) continue;
                byte[] bytes = Files.readAllBytes(image);
                // Images for which AOClassPatchCompatibility.spongeMixin reports true are skipped
                // before the contract is even parsed.
                if (AOClassPatchCompatibility.spongeMixin(bytes)) continue;
                String raw = Files.readString(file, StandardCharsets.UTF_8);
                // fields throws on a repeated key; the catch below then skips only this contract.
                Map<String, String> values = fields(raw);
                boolean vector = raw.startsWith("AO_DYNAMIC_VECTOR_PREARM_V1\n");
                // Rejects a contract unless its header, its authority text for that format, its
                // descriptor ((JJ)J or (II)I), its names and all four hashes are valid, and the
                // candidate hash equals the SHA-256 of the image bytes. validHash runs first, so
                // the later equals never sees null.
                if ((!vector && !raw.startsWith("AO_DYNAMIC_PREARM_V1\n")) || (vector
                    ? !"DORMANT_VECTOR_ONLY_NO_EXTERNAL_EXECUTION"
                        .equals(values.get("authority"))
                    : !"DORMANT_ONLY".equals(values.get("authority")))
                    || (!"(JJ)J".equals(values.get("descriptor"))
                    && !"(II)I".equals(values.get("descriptor")))
                    || !validName(values.get("target")) || !validMethod(values.get("method"))
                    || !validHash(values.get("pack")) || !validHash(values.get("world"))
                    || !validHash(values.get("baseline"))
                    || !validHash(values.get("candidate"))
                    || !values.get("candidate").equals(sha(bytes))) continue;
                String layout = vector ? values.get("field_layout") : "";
                String witness = vector ? values.get("witness_sha256") : "";
                if (vector && (!validVectorLayout(layout) || !validHash(witness))) continue;
                // For a non-vector contract this is pack|world|target|method|baseline|candidate; a
                // vector one is prefixed with "vector|" and also binds the descriptor, the layout
                // and the witness hash.
                String identity = (vector ? "vector|" : "") + values.get("pack")
                    + "|" + values.get("world") + "|" + values.get("target") + "|"
                    + values.get("method") + "|"
                    + (vector ? values.get("descriptor") + "|" : "")
                    + values.get("baseline") + "|" + values.get("candidate")
                    + (vector ? "|" + layout + "|" + witness : "");
                String expected = sha(identity.getBytes(StandardCharsets.UTF_8));
                // The file name id must be the SHA-256 of that identity, so editing any bound
                // field without renaming the files drops the contract.
                if (!expected.equals(id)) continue;
                Prepared prepared = new Prepared(id, values.get("pack"), values.get("world"), values.get("target"),
                    values.get("method"), values.get("descriptor"), values.get("baseline"),
                    values.get("candidate"), bytes, vector, layout);
                byTarget.computeIfAbsent(prepared.target(), unused -> new ArrayList<>()).add(prepared);
              } catch (IOException | RuntimeException ignored) {
              }
            }
          } catch (IOException | RuntimeException ignored) {
          }
          // A target with one candidate is taken directly; with several, a matching selection file
          // must pick one, or the target gets no plan.
          for (Map.Entry<String, List<Prepared>> entry : byTarget.entrySet()) {
            List<Prepared> candidates = entry.getValue();
            if (candidates.size() == 1) {
              loaded.put(entry.getKey(), candidates.get(0));
              continue;
            }
            Prepared selected = selectedCandidate(dir, game, entry.getKey(), candidates);
            if (selected != null) loaded.put(entry.getKey(), selected);
          }
        }
      }
      // Even an empty result is cached, so a missing directory is not scanned again until reload.
      ready = Map.copyOf(loaded);
      if (!ready.isEmpty()) {
        System.out.println("AO_MINIMAL phase=DYNAMIC_PREARM_DISCOVERED targets="
            + ready.size() + " activation=OFF");
      }
      return ready;
    }
  }

  /**
   * Reads selection-<SHA-256 of target>.selection and returns the first candidate whose id, pack,
   * world and both hashes match it and whose integrity hash over
   * id|target|pack|world|baseline|candidate is correct. Any read or parse failure yields null.
   */
  private static Prepared selectedCandidate(Path dir, Path game, String target,
                                            List<Prepared> candidates) {
    try {
      String selector = sha(target.getBytes(StandardCharsets.UTF_8));
      Path path = dir.resolve("selection-" + selector + ".selection");
      if (!safePath(path, game) || Files.size(path) > 4096) return null;
      String raw = Files.readString(path, StandardCharsets.UTF_8);
      if (!raw.startsWith("AO_DYNAMIC_PREARM_SELECTION_V1\n")) return null;
      Map<String, String> data = fields(raw);
      if (!target.equals(data.get("target"))
          || !"DORMANT_ONLY_NOT_A_GRANT".equals(data.get("authority"))) return null;
      for (Prepared candidate : candidates) {
        if (!candidate.id().equals(data.get("id"))
            || !candidate.pack().equals(data.get("pack"))
            || !candidate.world().equals(data.get("world"))
            || !candidate.baselineHash().equals(data.get("baseline"))
            || !candidate.candidateHash().equals(data.get("candidate"))) continue;
        String integrity = sha((candidate.id() + "|" + target + "|" + candidate.pack()
            + "|" + candidate.world() + "|" + candidate.baselineHash() + "|"
            + candidate.candidateHash()).getBytes(StandardCharsets.UTF_8));
        if (integrity.equals(data.get("integrity"))) return candidate;
      }
    } catch (IOException | RuntimeException ignored) {
    }
    return null;
  }

  /**
   * Triggers the lazy load on first use.
   */
  public static Set<String> targets() { return load().keySet(); }
  /**
   * Returns sorted snapshots, so the arrays do not change when the sets grow later.
   */
  public static String[] witnessedPlans() { return witnessed.stream().sorted().toArray(String[]::new); }
  public static String[] dormantVectorWitnesses() { return vectorWitnessed.stream().sorted().toArray(String[]::new); }
  /**
   * Called from injected wrapper bytecode; only 64-character hex ids are recorded.
   */
  public static void noteVectorOriginalInvocation(String id) {
    if (id != null && id.matches("[0-9a-f]{64}")) vectorOriginalInvocations.add(id);
  }
  public static boolean vectorOriginalInvocationSeen(String id) {
    return id != null && vectorOriginalInvocations.contains(id);
  }

  /**
   * Returns true only when the class was changed; every check that fails leaves the node
   * untouched, because all edits happen after the last rejection.
   */
  public static boolean transform(ClassNode node, String backend) {
    if (node == null || node.name == null || AOClassPatchCompatibility.spongeMixin(node)
        || (node.access & (Opcodes.ACC_INTERFACE | Opcodes.ACC_ANNOTATION | Opcodes.ACC_MODULE)) != 0) return false;
    Prepared plan = load().get(node.name);
    // The baseline is hashed over the node as ClassWriter(0) writes it now; if serialization
    // fails, sha gets null and returns null, so the plan is not applied.
    if (plan == null || !plan.baselineHash().equals(sha(nodeBytes(node)))) return false;
    MethodNode candidate = verifiedCandidate(plan, node);
    if (candidate == null || node.methods == null || node.fields == null) return false;
    MethodNode original = null;
    for (MethodNode m : node.methods) {
      if (plan.method().equals(m.name) && plan.descriptor().equals(m.desc)) {
        // Two methods with the same name and descriptor make the target ambiguous, so the class is
        // left alone.
        if (original != null) return false;
        original = m;
      }
    }
    // Only a public static method that is not abstract, native or synchronized and has no
    // exception handlers is wrapped.
    if (original == null || (original.access & (Opcodes.ACC_STATIC | Opcodes.ACC_PUBLIC)) != (Opcodes.ACC_STATIC | Opcodes.ACC_PUBLIC)
        || (original.access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE | Opcodes.ACC_SYNCHRONIZED)) != 0
        || (original.tryCatchBlocks != null && !original.tryCatchBlocks.isEmpty())) return false;

    // The first 20 hex characters of the id name the injected members, keeping names of different
    // plans apart.
    String suffix = plan.id().substring(0, 20);
    String enable = "ao$dynamicEnable$" + suffix;
    String executed = "ao$dynamicExecuted$" + suffix;
    String observed = "ao$dynamicObserved$" + suffix;
    String backup = "ao$original$" + suffix;
    // An existing backup method or flag field means these names are taken, for example by an
    // earlier arm of the same plan, so the class is not patched twice.
    for (MethodNode m : node.methods) if (m.name.equals(backup)) return false;
    for (FieldNode f : node.fields) {
      if (f.name.equals(enable) || f.name.equals(executed) || f.name.equals(observed))
        return false;
    }
    int switchAccess = (plan.vector() ? Opcodes.ACC_PRIVATE : Opcodes.ACC_PUBLIC)
        | Opcodes.ACC_STATIC | Opcodes.ACC_VOLATILE;
    node.fields.add(new FieldNode(switchAccess, enable, "Z", null, null));
    node.fields.add(new FieldNode(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_VOLATILE, executed, "Z", null, null));
    if (plan.vector()) node.fields.add(new FieldNode(Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC
        | Opcodes.ACC_VOLATILE, observed, "Z", null, null));
    // The wrapper keeps the original access and signature, so existing callers now reach the
    // wrapper.
    int access = original.access;
    original.name = backup;
    original.access = Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC;

    MethodNode wrapper = new MethodNode(access, plan.method(), plan.descriptor(), null, null);
    LabelNode fallback = new LabelNode();
    InsnList insn = wrapper.instructions;
    // Enabled path: reads the enable flag, jumps to the fallback when it is false, otherwise sets
    // the executed flag and runs the copied candidate body.
    insn.add(new FieldInsnNode(Opcodes.GETSTATIC, node.name, enable, "Z"));
    insn.add(new JumpInsnNode(Opcodes.IFEQ, fallback));
    insn.add(new InsnNode(Opcodes.ICONST_1));
    insn.add(new FieldInsnNode(Opcodes.PUTSTATIC, node.name, executed, "Z"));

    Map<LabelNode, LabelNode> labels = new HashMap<>();
    // Fresh labels are needed for clone even though labels are not copied; verifiedCandidate
    // admits no jump instructions, so nothing refers to them.
    for (AbstractInsnNode i : candidate.instructions) if (i instanceof LabelNode label) labels.put(label, new LabelNode());
    for (AbstractInsnNode i : candidate.instructions) {
      // Line numbers and frames are dropped because the copied code is straight-line and ends at
      // its single return.
      if (i instanceof LabelNode || i instanceof LineNumberNode || i instanceof FrameNode) continue;
      insn.add(i.clone(labels));
    }
    insn.add(fallback);
    // The only jump to the fallback comes from method entry with nothing on the stack, so the
    // frame keeps the entry locals.
    insn.add(new FrameNode(Opcodes.F_SAME, 0, null, 0, null));
    if (plan.vector()) {
      // Record once that the original method was entered through the fallback path,
      // before delegating to it.
      LabelNode alreadySeen = new LabelNode();
      insn.add(new FieldInsnNode(Opcodes.GETSTATIC, node.name, observed, "Z"));
      insn.add(new JumpInsnNode(Opcodes.IFNE, alreadySeen));
      insn.add(new InsnNode(Opcodes.ICONST_1));
      insn.add(new FieldInsnNode(Opcodes.PUTSTATIC, node.name, observed, "Z"));
      // Passes this plan's id to noteVectorOriginalInvocation after the observed flag has been
      // set.
      insn.add(new LdcInsnNode(plan.id()));
      insn.add(new MethodInsnNode(Opcodes.INVOKESTATIC,
          "org/evrivel/bootstrap/AODynamicPrearm",
          "noteVectorOriginalInvocation", "(Ljava/lang/String;)V", false));
      insn.add(alreadySeen);
      insn.add(new FrameNode(Opcodes.F_SAME, 0, null, 0, null));
    }
    boolean ints = "(II)I".equals(plan.descriptor());
    insn.add(new VarInsnNode(ints ? Opcodes.ILOAD : Opcodes.LLOAD, 0));
    insn.add(new VarInsnNode(ints ? Opcodes.ILOAD : Opcodes.LLOAD, ints ? 1 : 2));
    insn.add(new MethodInsnNode(Opcodes.INVOKESTATIC, node.name, backup, plan.descriptor(), false));
    insn.add(new InsnNode(ints ? Opcodes.IRETURN : Opcodes.LRETURN));
    // Covers both the arguments and the highest local the candidate uses; two longs need four
    // local slots.
    wrapper.maxLocals = Math.max(ints ? 2 : 4, candidate.maxLocals);
    // Four stack slots hold two long arguments for the call to the backup method.
    wrapper.maxStack = Math.max(4, candidate.maxStack);
    node.methods.add(wrapper);
    if (!plan.vector()) {
      witnessed.add(plan.id() + "|" + plan.pack() + "|" + plan.world() + "|"
          + plan.target() + "|" + plan.method() + "|" + suffix);
    } else {
      vectorWitnessed.add(plan.id() + "|" + plan.pack() + "|" + plan.world() + "|"
          + plan.target() + "|" + plan.method() + "|" + suffix);
    }
    System.out.println("AO_MINIMAL phase=DYNAMIC_PREDEFINITION_ARMED backend=" + backend
        + " target=" + plan.target() + " image=" + suffix + " active=false");
    return true;
  }

  /**
   * Parses the image and accepts its target method only if the class name matches, the class is
   * byte-identical to the baseline outside that method, and the method uses only the small
   * straight-line instruction set checked below. Vector plans must also pass
   * AOVectorIdentityProof. Parse failures return null.
   */
  private static MethodNode verifiedCandidate(Prepared p, ClassNode original) {
    try {
      ClassNode n = new ClassNode();
      new ClassReader(p.candidate()).accept(n, 0);
      if (!p.target().equals(n.name) || !sameOutsideTarget(original, n, p.method(), p.descriptor())) return null;
      if (p.vector() && !AOVectorIdentityProof.verify(original, n, p.method(), p.descriptor()).accepted()) return null;
      MethodNode m = null;
      for (MethodNode item : n.methods) {
        if (p.method().equals(item.name) && p.descriptor().equals(item.desc)) {
          if (m != null) return null;
          m = item;
        }
      }
      if (m == null) return null;
      if (p.vector()) {
        // A vector plan is refused for any class that already has a static initializer.
        boolean existingStaticInitializer = original.methods.stream()
            .anyMatch(x -> "<clinit>".equals(x.name));
        if (existingStaticInitializer || p.fieldLayout() == null || !validVectorLayout(p.fieldLayout()))
          return null;
      }
      if (!p.method().equals(m.name) || !p.descriptor().equals(m.desc)
          || (m.access & (Opcodes.ACC_STATIC | Opcodes.ACC_PUBLIC)) != (Opcodes.ACC_STATIC | Opcodes.ACC_PUBLIC)
          || (m.access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE | Opcodes.ACC_SYNCHRONIZED)) != 0
          || (m.tryCatchBlocks != null && !m.tryCatchBlocks.isEmpty())) return null;

      boolean ints = "(II)I".equals(p.descriptor());
      // Exactly one return of the plan's type is allowed, counted across the whole body.
      int returns = 0;
      for (AbstractInsnNode i : m.instructions) {
        if (i instanceof LabelNode || i instanceof FrameNode || i instanceof LineNumberNode) continue;
        int op = i.getOpcode();
        if (i instanceof InsnNode) {
          if (op == (ints ? Opcodes.IRETURN : Opcodes.LRETURN)) returns++;
          else if (ints) {
            // Ints allow constants -1 to 5, add, sub, mul, neg, dup, pop, bitwise ops and shifts;
            // longs allow the two constants, add, sub, mul, neg, dup2 and pop2. No divide, branch
            // or array opcode is admitted.
            if ((op < Opcodes.ICONST_M1 || op > Opcodes.ICONST_5)
                && op != Opcodes.IADD && op != Opcodes.ISUB && op != Opcodes.IMUL
                && op != Opcodes.INEG && op != Opcodes.DUP && op != Opcodes.POP
                && op != Opcodes.IAND && op != Opcodes.IOR && op != Opcodes.IXOR
                && op != Opcodes.ISHL && op != Opcodes.ISHR && op != Opcodes.IUSHR)
              return null;
          } else if (op != Opcodes.LCONST_0 && op != Opcodes.LCONST_1
              && op != Opcodes.LADD && op != Opcodes.LSUB && op != Opcodes.LMUL
              && op != Opcodes.LNEG
              && op != Opcodes.DUP2 && op != Opcodes.POP2) return null;
        } else if (i instanceof VarInsnNode varInsn) {
          // Locals may only be loaded or stored with the plan's type, at indexes 0 to 16.
          if ((op != (ints ? Opcodes.ILOAD : Opcodes.LLOAD)
              && op != (ints ? Opcodes.ISTORE : Opcodes.LSTORE))
              || varInsn.var < 0 || varInsn.var > 16) return null;
        } else if (i instanceof IntInsnNode) {
          if (!ints || (op != Opcodes.BIPUSH && op != Opcodes.SIPUSH)) return null;
        } else if (i instanceof LdcInsnNode ldc) {
          if (ints ? !(ldc.cst instanceof Integer) : !(ldc.cst instanceof Long)) return null;
        } else if (i instanceof FieldInsnNode field) {
          if (!p.vector() || !p.target().equals(field.owner)
              || (op != Opcodes.GETSTATIC && op != Opcodes.PUTSTATIC)
              || !Arrays.asList(p.fieldLayout().split(",")).contains(field.name)
              || !(ints ? "I" : "J").equals(field.desc)) return null;
          List<FieldNode> declarations = original.fields.stream()
              .filter(f -> f.name.equals(field.name)).toList();
          // The field must be declared exactly once in the original class with the same type, be
          // static, and be neither final nor volatile.
          if (declarations.size() != 1
              || !field.desc.equals(declarations.get(0).desc)
              || (declarations.get(0).access & Opcodes.ACC_STATIC) == 0
              || (declarations.get(0).access & (Opcodes.ACC_FINAL | Opcodes.ACC_VOLATILE)) != 0) return null;
        } else if (i instanceof MethodInsnNode call) {
          // Only Math.min or Math.max with the plan's own descriptor may be called; for example
          // (JJ)J admits Math.max(long,long).
          if (op != Opcodes.INVOKESTATIC || !"java/lang/Math".equals(call.owner)
              || (!"min".equals(call.name) && !"max".equals(call.name))
              || !p.descriptor().equals(call.desc) || call.itf) return null;
        } else return null;
      }
      return returns == 1 ? m : null;
    } catch (RuntimeException | LinkageError invalid) {
      return null;
    }
  }

  /**
   * Any serialization failure counts as a difference.
   */
  private static boolean sameOutsideTarget(ClassNode baseline, ClassNode proposed, String method, String descriptor) {
    try {
      return Arrays.equals(withoutMethod(baseline, method, descriptor),
          withoutMethod(proposed, method, descriptor));
    } catch (RuntimeException | LinkageError invalid) {
      return false;
    }
  }

  /**
   * Copies the class, removes every method with the given name and descriptor, and writes it
   * without computing frames or max values, so the bytes follow the node contents directly.
   */
  private static byte[] withoutMethod(ClassNode source, String name, String descriptor) {
    ClassNode copy = new ClassNode();
    source.accept(copy);
    copy.methods.removeIf(m -> name.equals(m.name) && descriptor.equals(m.desc));
    ClassWriter w = new ClassWriter(0);
    copy.accept(w);
    return w.toByteArray();
  }

  /**
   * Null on failure; sha(null) is null, which never equals a baseline hash.
   */
  private static byte[] nodeBytes(ClassNode node) {
    try {
      ClassWriter cw = new ClassWriter(0);
      node.accept(cw);
      return cw.toByteArray();
    } catch (RuntimeException | LinkageError invalid) {
      return null;
    }
  }

  /**
   * Precedence: the ao.gameDir system property, then --gameDir in sun.java.command, then the
   * working directory.
   */
  static Path gameDirectory() {
    String explicit = System.getProperty("ao.gameDir");
    if (explicit != null && !explicit.isBlank()) {
      try {
        return Path.of(explicit).toAbsolutePath().normalize();
      } catch (RuntimeException invalid) {
        return null;
      }
    }
    Path resolved = gameDirectoryFromCommand(System.getProperty("sun.java.command", ""));
    return resolved != null
        ? resolved
        : Path.of(System.getProperty("user.dir", ".")).toAbsolutePath().normalize();
  }

  /** Extracts the --gameDir argument from a launch command line, or null if it is absent or blank. */
  public static Path gameDirectoryFromCommand(String command) {
    if (command == null) return null;
    // The option is matched case-insensitively at the start or after whitespace, and the value
    // starts after the whitespace that follows it.
    Matcher marker = Pattern.compile("(?:^|\\s)--gameDir\\s+", Pattern.CASE_INSENSITIVE)
        .matcher(command);
    if (!marker.find()) return null;
    int start = marker.end();
    int end = command.length();
    // The value ends at the next whitespace-led --name option, so paths containing spaces stay
    // whole; for "Main --gameDir /srv/my game --width 854" the value is "/srv/my game".
    Matcher following = Pattern.compile("\\s+--[A-Za-z][A-Za-z0-9_.-]*(?:\\s|$)")
        .matcher(command);
    if (following.find(start)) end = following.start();
    String raw = command.substring(start, end).trim();
    // Removes one pair of surrounding double quotes; a lone quote character is kept.
    if (raw.length() > 1 && raw.startsWith("\"") && raw.endsWith("\"")) {
      raw = raw.substring(1, raw.length() - 1);
    }
    if (raw.isBlank()) return null;
    try {
      return Path.of(raw).toAbsolutePath().normalize();
    } catch (RuntimeException invalid) {
      return null;
    }
  }

  /**
   * Accepts a path only if, after normalization, it lies inside the game directory, no element
   * from the path up to and including the base is a symbolic link, and it is a regular file or
   * directory without following links.
   */
  private static boolean safePath(Path file, Path game) {
    Path cur = file.toAbsolutePath().normalize();
    Path base = game.toAbsolutePath().normalize();
    if (!cur.startsWith(base)) return false;
    for (Path segment = cur; segment != null && segment.startsWith(base);
         segment = segment.getParent()) if (Files.isSymbolicLink(segment)) return false;
    return Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)
        || Files.isDirectory(file, LinkOption.NOFOLLOW_LINKS);
  }

  private static Map<String, String> fields(String text) {
    HashMap<String, String> map = new HashMap<>();
    // Each line splits at its first '=', so values may contain '='; lines without '=' or starting
    // with it, such as the header line, are ignored.
    for (String s : text.split("\\n")) {
      int k = s.indexOf('=');
      if (k > 0 && map.putIfAbsent(s.substring(0, k), s.substring(k + 1)) != null) {
        throw new IllegalArgumentException("Duplicate contract field");
      }
    }
    return map;
  }

  private static boolean validName(String s) {
    // Accepts slash-separated internal names such as a/b/C$D.
    return s != null && s.matches("[A-Za-z_$][A-Za-z0-9_$]*(/[A-Za-z_$][A-Za-z0-9_$]*)*");
  }
  /**
   * Also used for field names in a vector layout.
   */
  private static boolean validMethod(String s) {
    return s != null && s.matches("[A-Za-z_$][A-Za-z0-9_$]*") && !s.equals("<init>");
  }
  private static boolean validVectorLayout(String s) {
    if (s == null || s.length() > 2048) return false;
    // The -1 limit keeps trailing empty entries, so "a,b," yields three names and fails on the
    // empty one; at least two distinct names are required.
    String[] names = s.split(",", -1);
    if (names.length < 2) return false;
    Set<String> unique = new HashSet<>();
    for (String field : names) {
      if (!validMethod(field) || !unique.add(field)) return false;
    }
    return true;
  }
  private static boolean validHash(String s) {
    return s != null && s.matches("[0-9a-f]{64}");
  }
  /**
   * Returns lowercase hex SHA-256, or null for null or oversized input.
   */
  private static String sha(byte[] data) {
    if (data == null || data.length > IMAGE_LIMIT) return null;
    try {
      return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    } catch (NoSuchAlgorithmException impossible) {
      throw new IllegalStateException(impossible);
    }
  }
}
