#!/usr/bin/env python3
"""In-host tests (Maven runs this at integration-test, in host/). Packs each listed module's target/test-classes
as a fragment of its plug-in, builds the test runner plug-in (runner/), puts a fresh workspace in the licensed
state and starts the workbench (run.sh) with them and the JUnit bundles. Fails unless the runner's closing
line "N passed, 0 failed" (N > 0) comes and the workbench ends within the time-out.
usage: hosttest.py TIMEOUT_SECONDS MODULE[,MODULE...] (com.ibm.bluez.jcop.eclipse among them: the others' tests use its JcopFixture)"""
import glob, os, re, shutil, signal, socket, subprocess, sys, threading, zipfile

timeout, modules = int(sys.argv[1]), [m.strip() for m in sys.argv[2].split(',') if m.strip()]
here = os.path.dirname(os.path.abspath(__file__))
out = os.path.abspath('target/hosttest'); shutil.rmtree(out, ignore_errors=True); os.makedirs(out)
bundles, tests = sorted(os.path.abspath(j) for j in glob.glob('target/testjars/*.jar')), []

def jar(path, manifest, root, names=None):
    with zipfile.ZipFile(path, 'w', zipfile.ZIP_DEFLATED) as z:
        z.writestr('META-INF/MANIFEST.MF', manifest)
        for d, _, fs in os.walk(root):
            for f in fs:
                n = os.path.relpath(os.path.join(d, f), root).replace(os.sep, '/')
                if n != 'META-INF/MANIFEST.MF': z.write(os.path.join(d, f), n)
                if names is not None and re.fullmatch(r'(.*/)?(Test\w*|\w*(Test|Tests|TestCase))\.class', n):
                    names.append(n[:-6].replace('/', '.'))
    bundles.append(path)

for m in modules:  # test classes -> fragment BSN.tests of the module's plug-in BSN
    bsn = re.search(r'^Bundle-SymbolicName:\s*([^;\s]+)', open(f'../{m}/META-INF/MANIFEST.MF').read(), re.M).group(1)
    names = []
    jar(f'{out}/{bsn}.tests.jar', f'Manifest-Version: 1.0\nBundle-ManifestVersion: 2\nBundle-SymbolicName: {bsn}.tests\n'
        f'Bundle-Version: 1.0.0\nFragment-Host: {bsn}\nRequire-Bundle: junit-jupiter-api\n', f'../{m}/target/test-classes', names)
    if not names: sys.exit(f'no test classes in {m}/target/test-classes (run mvn test-compile)')
    tests += [f'{bsn}/{n}' for n in names]

javac = os.path.join(os.environ['JAVA_HOME'], 'bin/javac') if os.environ.get('JAVA_HOME') else 'javac'
cp = ':'.join(glob.glob('target/eclipse/plugins/*.jar') + bundles)
src = [os.path.join(d, f) for d, _, fs in os.walk(f'{here}/runner') for f in fs if f.endswith('.java')]
subprocess.run([javac, '--release', '17', '-nowarn', '-d', f'{out}/runner', '-cp', cp] + src, check=True)
shutil.copy(f'{here}/runner/plugin.xml', f'{out}/runner')
jar(f'{out}/jcop.host.tests.jar', open(f'{here}/runner/META-INF/MANIFEST.MF').read(), f'{out}/runner')

# test fixture: the licensed state that the base plug-in checks, written before it starts
ws = f'{out}/workspace'; prefs = f'{ws}/.metadata/.plugins/org.eclipse.core.runtime/.settings'
os.makedirs(prefs)
with open(f'{prefs}/com.ibm.bluez.jcop.eclipse.prefs', 'w') as f:
    f.write('eclipse.preferences.version=1\ncom.ibm.bluez.jcop.eclipse.token=23cb832f9bc9c8bffe21d53e8f02e5bc\n')

# the simulators that tests start serve the Remote terminal on a free port of their own (inherited through the env)
with socket.socket() as s: s.bind(('127.0.0.1', 0)); port = s.getsockname()[1]
env = dict(os.environ, HOST_BUNDLES=','.join('reference:file:' + b for b in bundles),
           HOST_VMARGS='-Djcop.host.tests=' + ','.join(tests), JCOP_REMOTE_PORT=str(port))
p = subprocess.Popen(['./run.sh', '-data', ws], env=env, stdout=subprocess.PIPE, stderr=subprocess.STDOUT,
                     text=True, start_new_session=True)
closing = []
def read():
    for line in p.stdout:
        print(line, end='', flush=True)
        if re.fullmatch(r'\d+ passed, \d+ failed\n', line): closing.append(line.split())
reader = threading.Thread(target=read, daemon=True); reader.start()
try: rc = p.wait(timeout); reader.join(10)
except subprocess.TimeoutExpired:
    os.killpg(p.pid, signal.SIGTERM)
    try: p.wait(15)
    except subprocess.TimeoutExpired: pass
    try: os.killpg(p.pid, signal.SIGKILL)  # the JVM and Xvfb too, when a modal dialog held the workbench
    except ProcessLookupError: pass
    sys.exit(f'in-host tests: no end after {timeout} s')
if not closing: sys.exit(f'in-host tests: no closing line (workbench exit code {rc})')
if closing[-1][2] != '0' or closing[-1][0] == '0' or rc: sys.exit(f'in-host tests failed (exit code {rc})')
