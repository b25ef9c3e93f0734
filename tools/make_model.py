#!/usr/bin/python3
"""Builds the stand-in region model (the trained one is not in the project) and writes it to
src/main/assets/best_encrypted.onnx encrypted as ModelEncryptor does: 16 random IV bytes, then
AES-256-CBC with PKCS#5 padding under SHA-256 of YoloDetector's MODEL_FILE_KEY.
Input [1, 3, 640, 640] (RGB 0..1); output [1, 9, 5]: box i is the bounding box (cx, cy, w, h in
input pixels) of the dark pixels (mean of R, G, B below 0.35), with score 1 for class i when any
dark pixel is found. Needs Debian's python3-onnx and openssl."""
import hashlib, os, re, subprocess, tempfile
import numpy as np
from onnx import TensorProto, checker, helper, numpy_helper

N, SIZE = 5, 640
f = lambda name, arr: numpy_helper.from_array(np.array(arr, dtype=np.float32), name)
node = helper.make_node
nodes = [
    node("ReduceMean", ["images"], ["grey"], axes=[1]),
    node("Less", ["grey", "thr"], ["dark_b"]),
    node("Cast", ["dark_b"], ["dark"], to=TensorProto.FLOAT),
    node("ReduceMax", ["dark"], ["any"], keepdims=0),
    node("Mul", ["eye", "any"], ["scores"]),
]
for axis, keep in (("x", [0, 1, 2]), ("y", [0, 1, 3])):
    nodes += [
        node("ReduceMax", ["dark"], [axis + "_on"], axes=keep, keepdims=0),
        node("Sub", ["one", axis + "_on"], [axis + "_off"]),
        node("Mul", [axis + "_off", "big"], [axis + "_pen"]),
        node("Add", ["idx", axis + "_pen"], [axis + "_lo_all"]),
        node("ReduceMin", [axis + "_lo_all"], [axis + "_lo"], axes=[0]),
        node("Mul", ["idx", axis + "_on"], [axis + "_hi_all"]),
        node("ReduceMax", [axis + "_hi_all"], [axis + "_hi0"], axes=[0]),
        node("Add", [axis + "_hi0", "one"], [axis + "_hi"]),
        node("Sub", [axis + "_hi", axis + "_lo"], [axis + "_len"]),
        node("Add", [axis + "_hi", axis + "_lo"], [axis + "_sum"]),
        node("Div", [axis + "_sum", "two"], [axis + "_c"]),
    ]
nodes += [
    node("Concat", ["x_c", "y_c", "x_len", "y_len"], ["box"], axis=0),
    node("Reshape", ["box", "col"], ["box_col"]),
    node("Expand", ["box_col", "box_shape"], ["boxes"]),
    node("Concat", ["boxes", "scores"], ["rows"], axis=0),
    node("Reshape", ["rows", "out_shape"], ["output0"]),
]
inits = [f("thr", 0.35), f("one", 1.0), f("two", 2.0), f("big", 1e4), f("idx", np.arange(SIZE)),
         f("eye", np.eye(N)), numpy_helper.from_array(np.array([4, 1], np.int64), "col"),
         numpy_helper.from_array(np.array([4, N], np.int64), "box_shape"),
         numpy_helper.from_array(np.array([1, 4 + N, N], np.int64), "out_shape")]
graph = helper.make_graph(
    nodes, "dark_regions",
    [helper.make_tensor_value_info("images", TensorProto.FLOAT, [1, 3, SIZE, SIZE])],
    [helper.make_tensor_value_info("output0", TensorProto.FLOAT, [1, 4 + N, N])], inits)
model = helper.make_model(graph, opset_imports=[helper.make_opsetid("", 13)], ir_version=8)
checker.check_model(model)

root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
source = open(os.path.join(root, "src/main/java/com/nk/nkImgCropper/YoloDetector.java")).read()
key = re.search(r'MODEL_FILE_KEY = "([^"]*)"', source).group(1)
iv = os.urandom(16)
with tempfile.NamedTemporaryFile() as plain:
    plain.write(model.SerializeToString())
    plain.flush()
    cipher = subprocess.run(["openssl", "enc", "-aes-256-cbc", "-in", plain.name, "-K",
                             hashlib.sha256(key.encode()).hexdigest(), "-iv", iv.hex()],
                            check=True, capture_output=True).stdout
with open(os.path.join(root, "src/main/assets/best_encrypted.onnx"), "wb") as out:
    out.write(iv + cipher)
